/*
 * Stand-in for Firebase Realtime Database's DataSnapshot: the data at one location, as read from
 * the stand-in service (see Query). getValue() gives Map, List, String, Long, Double or Boolean;
 * getValue(Class) converts it as the real SDK documents: boxed and primitive numbers, String,
 * Boolean, Map/List, or a class with a no-argument constructor whose properties are filled from
 * the JSON keys through public setters (setX for key x or X), public fields, or fields that have
 * a public getter. Keys without a property are ignored; a value of the wrong type throws
 * DatabaseException.
 */
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public boolean exists() {
        return value != null;
    }

    public Object getValue() {
        return value;
    }

    public <T> T getValue(Class<T> valueType) {
        return (T) convert(value, valueType, key);
    }

    public DataSnapshot child(String path) {
        String[] segments = path.replaceAll("^/+|/+$", "").split("/+");
        // A List value counts as no children here, while Firebase's SDK also counts the children
        // of array-like data.
        return new DataSnapshot(segments[segments.length - 1], Query.valueAt(value, path));
    }

    public long getChildrenCount() {
        return value instanceof Map ? ((Map<?, ?>) value).size() : 0;
    }

    /** The children in Firebase's order (see Query). */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        // Only a Map value gives children; a List value, which a JSON array from the service
        // becomes, gives none here, while Firebase's SDK iterates array-like data as children too.
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                children.add(new DataSnapshot((String) e.getKey(), e.getValue()));
            }
        }
        return children;
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + key + ", value = " + value + " }";
    }

    private static Object convert(Object value, Type type, String where) {
        Class<?> raw = type instanceof ParameterizedType
                ? (Class<?>) ((ParameterizedType) type).getRawType() : (Class<?>) type;
        if (value == null) {
            if (raw.isPrimitive()) throw new DatabaseException("Null value at " + where + " cannot go into " + raw);
            return null;
        }
        if (raw == Object.class) return value;
        if (raw == String.class) {
            if (value instanceof String) return value;
            throw mismatch(value, raw, where);
        }
        if (raw == Boolean.class || raw == boolean.class) {
            if (value instanceof Boolean) return value;
            throw mismatch(value, raw, where);
        }
        if (Number.class.isAssignableFrom(raw) || raw.isPrimitive()) {
            if (!(value instanceof Number)) throw mismatch(value, raw, where);
            return number((Number) value, raw, where);
        }
        if (Map.class.isAssignableFrom(raw)) {
            if (!(value instanceof Map)) throw mismatch(value, raw, where);
            Type valueType = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[1] : Object.class;
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                map.put((String) e.getKey(), convert(e.getValue(), valueType, where + "/" + e.getKey()));
            }
            return map;
        }
        if (List.class.isAssignableFrom(raw)) {
            Type itemType = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[0] : Object.class;
            List<Object> list = new ArrayList<>();
            if (value instanceof List) {
                for (Object item : (List<?>) value) list.add(convert(item, itemType, where));
            } else if (value instanceof Map) {
                for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) list.add(convert(e.getValue(), itemType, where + "/" + e.getKey()));
            } else {
                throw mismatch(value, raw, where);
            }
            return list;
        }
        if (!(value instanceof Map)) throw mismatch(value, raw, where);
        return bean((Map<?, ?>) value, raw, where);
    }

    private static Object number(Number n, Class<?> raw, String where) {
        double d = n.doubleValue();
        boolean whole = n instanceof Long || d == Math.rint(d);
        if (raw == Long.class || raw == long.class) {
            if (!whole) throw mismatch(n, raw, where);
            return n.longValue();
        }
        if (raw == Integer.class || raw == int.class) {
            if (!whole || d < Integer.MIN_VALUE || d > Integer.MAX_VALUE) throw mismatch(n, raw, where);
            return n.intValue();
        }
        if (raw == Double.class || raw == double.class) return d;
        if (raw == Float.class || raw == float.class) return (float) d;
        if (raw == Short.class || raw == short.class) return n.shortValue();
        if (raw == Byte.class || raw == byte.class) return n.byteValue();
        throw mismatch(n, raw, where);
    }

    private static Object bean(Map<?, ?> map, Class<?> raw, String where) {
        Object target;
        try {
            Constructor<?> constructor = raw.getDeclaredConstructor();
            constructor.setAccessible(true);
            target = constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Class " + raw.getName() + " does not define a no-argument constructor", e);
        }
        for (Map.Entry<?, ?> e : map.entrySet()) {
            String name = (String) e.getKey();
            String property = Character.toUpperCase(name.charAt(0)) + name.substring(1);
            String at = where + "/" + name;
            try {
                Method setter = publicMethod(raw, "set" + property, 1);
                if (setter != null) {
                    setter.invoke(target, convert(e.getValue(), setter.getGenericParameterTypes()[0], at));
                    continue;
                }
                Field field = field(raw, name);
                if (field != null && (Modifier.isPublic(field.getModifiers())
                        || publicMethod(raw, "get" + property, 0) != null || publicMethod(raw, "is" + property, 0) != null)) {
                    field.setAccessible(true);
                    field.set(target, convert(e.getValue(), field.getGenericType(), at));
                }
                // any other key has no property in the class and is left out
            } catch (ReflectiveOperationException ex) {
                throw new DatabaseException("Could not set " + at + " on " + raw.getName(), ex);
            }
        }
        return target;
    }

    private static Method publicMethod(Class<?> raw, String name, int parameters) {
        for (Method m : raw.getMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == parameters && !Modifier.isStatic(m.getModifiers())) {
                return m;
            }
        }
        return null;
    }

    private static Field field(Class<?> raw, String name) {
        for (Class<?> c = raw; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers()) && (f.getName().equals(name)
                        || f.getName().equals(Character.toUpperCase(name.charAt(0)) + name.substring(1))
                        || f.getName().equals(Character.toLowerCase(name.charAt(0)) + name.substring(1)))) {
                    return f;
                }
            }
        }
        return null;
    }

    private static DatabaseException mismatch(Object value, Class<?> raw, String where) {
        return new DatabaseException("Failed to convert a value of type " + value.getClass().getName()
                + " to " + raw.getName() + " at " + where);
    }
}
