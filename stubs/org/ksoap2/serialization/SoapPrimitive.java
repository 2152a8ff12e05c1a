/*
 * Stand-in for the SOAP library's primitive value (ksoap2-android's SoapPrimitive, which the app's
 * WebServiceClient casts replies to). Holds the text of a
 * reply element that has no child elements; toString gives that text.
 */
package org.ksoap2.serialization;

public class SoapPrimitive {

    private final String text;

    /**
     * Text only, unlike ksoap2's public (namespace, name, value) constructor.
     */
    SoapPrimitive(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
