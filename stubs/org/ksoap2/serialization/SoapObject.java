/*
 * Stand-in for the SOAP library's SOAP object (ksoap2-android's SoapObject; the library is not served).
 * A named element with ordered properties: the request the app builds, and each complex element
 * of a reply (built by the envelope SoapSerializationEnvelope when it parses the reply).
 */
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

/**
 * Attributes, property types and hasProperty of ksoap2's SoapObject are absent; properties here
 * are bare name and value pairs.
 */
public class SoapObject {

    private final String namespace;
    private final String name;
    private final List<String> names = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    /** Adds a property; values are written in the order they are added. */
    public SoapObject addProperty(String name, Object value) {
        names.add(name);
        values.add(value);
        return this;
    }

    /** The property as text; a missing property is an error. */
    public String getPropertyAsString(String name) {
        return String.valueOf(getProperty(name));
    }

    /** The primitive property as text, or "" when it is missing, empty or not a primitive. */
    public String getPrimitivePropertySafelyAsString(String name) {
        int i = names.indexOf(name);
        return i >= 0 && values.get(i) instanceof SoapPrimitive ? values.get(i).toString() : "";
    }

    public Object getProperty(String name) {
        int i = names.indexOf(name);
        if (i < 0) {
            throw new RuntimeException("illegal property: " + name);
        }
        return values.get(i);
    }

    /** Number of properties. */
    public int getPropertyCount() {
        return values.size();
    }

    /** Property i. */
    public Object getProperty(int i) {
        return values.get(i);
    }

    /** Property i as text. */
    public String getPropertyAsString(int i) {
        return String.valueOf(values.get(i));
    }

    String namespace() {
        return namespace;
    }

    String name() {
        return name;
    }

    String propertyName(int i) {
        return names.get(i);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(name).append('{');
        for (int i = 0; i < values.size(); i++) {
            sb.append(names.get(i)).append('=').append(values.get(i)).append("; ");
        }
        return sb.append('}').toString();
    }
}
