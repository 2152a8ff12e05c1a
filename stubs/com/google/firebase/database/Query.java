/*
 * Stand-in for Firebase Realtime Database's Query: a read of one location of the tree the
 * stand-in service holds, optionally filtered with orderByChild(..).equalTo(..).
 * Reads go over HTTP on a background thread (GET <serviceUrl>/firebase/<path>?orderBy=..&equalTo=..);
 * listeners are called on the main thread, as the real SDK calls them. While the service cannot
 * be reached the read is retried, as the real SDK waits for its connection; a refused read
 * (HTTP error) ends in onCancelled. Children are delivered in Firebase's order: by the ordering
 * child's value when orderByChild is set, otherwise by key.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseApp;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Query {

    private static final ExecutorService READS = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "firebase-database-read");
        t.setDaemon(true);
        return t;
    });

    /** Listeners still attached; removeEventListener takes them out so no callback follows. */
    private static final Set<Object> ATTACHED = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));

    final String path;
    private final String orderBy;
    private final String equalTo;

    Query(String path, String orderBy, String equalTo) {
        this.path = path;
        this.orderBy = orderBy;
        this.equalTo = equalTo;
    }

    public Query orderByChild(String path) {
        // A second orderByChild replaces the first here, while Firebase's SDK throws when orderBy
        // calls are combined.
        return new Query(this.path, path, equalTo);
    }

    public Query equalTo(String value) {
        return new Query(path, orderBy, value);
    }

    public Query equalTo(double value) {
        // For example, equalTo(5.0) and equalTo("5") both send equalTo=5, so the service cannot
        // tell the number from the string. Firebase's SDK matches the number 5 only for the first
        // and the string "5" only for the second.
        return new Query(path, orderBy, value == Math.rint(value) && !Double.isInfinite(value)
                ? Long.toString((long) value) : Double.toString(value));
    }

    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        ATTACHED.add(listener);
        read(listener, new Delivery() {
            public void data(DataSnapshot snapshot) {
                ATTACHED.remove(listener);
                listener.onDataChange(snapshot);
            }

            public void error(DatabaseError error) {
                ATTACHED.remove(listener);
                listener.onCancelled(error);
            }
        });
    }

    /** Calls onChildAdded for every child present, in order, each with the previous child's key. */
    public ChildEventListener addChildEventListener(final ChildEventListener listener) {
        ATTACHED.add(listener);
        read(listener, new Delivery() {
            public void data(DataSnapshot snapshot) {
                String previous = null;
                for (DataSnapshot child : snapshot.getChildren()) {
                    if (!ATTACHED.contains(listener)) {
                        return;
                    }
                    listener.onChildAdded(child, previous);
                    previous = child.getKey();
                }
            }

            public void error(DatabaseError error) {
                ATTACHED.remove(listener);
                listener.onCancelled(error);
            }
        });
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        ATTACHED.remove(listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        ATTACHED.remove(listener);
    }

    /** The service answered, but with a refusal or data that is not JSON. */
    private static final class Refused extends Exception {
        final DatabaseError error;

        Refused(DatabaseError error) {
            super(error.getMessage());
            this.error = error;
        }
    }

    private interface Delivery {
        void data(DataSnapshot snapshot);

        void error(DatabaseError error);
    }

    private void read(final Object listener, final Delivery delivery) {
        final String serviceUrl = FirebaseApp.getInstance().getServiceUrl();
        READS.execute(() -> {
            while (ATTACHED.contains(listener)) {
                final DataSnapshot snapshot;
                final DatabaseError error;
                try {
                    snapshot = fetch(serviceUrl);
                } catch (IOException e) {
                    // not connected: wait and try again while the listener stays attached
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException ie) {
                        return;
                    }
                    continue;
                } catch (Refused e) {
                    error = e.error;
                    new Handler(Looper.getMainLooper()).post(() -> {
                        if (ATTACHED.contains(listener)) delivery.error(error);
                    });
                    return;
                }
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (ATTACHED.contains(listener)) delivery.data(snapshot);
                });
                return;
            }
        });
    }

    private DataSnapshot fetch(String serviceUrl) throws IOException, Refused {
        StringBuilder url = new StringBuilder(serviceUrl).append("/firebase/");
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) url.append(URLEncoder.encode(segment, "UTF-8").replace("+", "%20")).append('/');
        }
        if (url.charAt(url.length() - 1) == '/') url.setLength(url.length() - 1);
        String separator = "?";
        if (orderBy != null) {
            url.append(separator).append("orderBy=").append(URLEncoder.encode(orderBy, "UTF-8"));
            separator = "&";
        }
        if (equalTo != null) {
            url.append(separator).append("equalTo=").append(URLEncoder.encode(equalTo, "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(20000);
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new Refused(new DatabaseError("HTTP " + code + " for " + path));
            }
            String body = readAll(connection.getInputStream());
            Object value;
            try {
                value = toJava(new JSONTokener(body).nextValue());
            } catch (Exception e) {
                throw new Refused(new DatabaseError("Bad data for " + path + ": " + e.getMessage()));
            }
            if (value instanceof Map) {
                value = ordered((Map<String, Object>) value, orderBy);
            }
            int slash = path.lastIndexOf('/');
            String key = path.isEmpty() ? null : path.substring(slash + 1);
            return new DataSnapshot(key, value);
        } finally {
            connection.disconnect();
        }
    }

    private static String readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) > 0) out.write(buffer, 0, n);
            return out.toString("UTF-8");
        }
    }

    /** JSON to the values getValue() gives: Map, List, String, Long, Double, Boolean or null. */
    private static Object toJava(Object json) {
        if (json == null || json == JSONObject.NULL) return null;
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = toJava(object.opt(key));
                if (value != null) map.put(key, value);
            }
            return map.isEmpty() ? null : ordered(map, null);
        }
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) list.add(toJava(array.opt(i)));
            return list;
        }
        if (json instanceof Number) {
            // as the real SDK: whole numbers come back as Long, others as Double
            Number number = (Number) json;
            double d = number.doubleValue();
            if (json instanceof Integer || json instanceof Long || (d == Math.rint(d) && Math.abs(d) < 9.0e18)) {
                return number.longValue();
            }
            return d;
        }
        return json;
    }

    /** Firebase's order: by key, or by the value at the ordering child path (ties by key). */
    private static Map<String, Object> ordered(Map<String, Object> map, final String orderBy) {
        List<Map.Entry<String, Object>> entries = new ArrayList<>(map.entrySet());
        Collections.sort(entries, (a, b) -> {
            if (orderBy != null) {
                int byValue = compareValues(valueAt(a.getValue(), orderBy), valueAt(b.getValue(), orderBy));
                if (byValue != 0) return byValue;
            }
            return compareKeys(a.getKey(), b.getKey());
        });
        Map<String, Object> sorted = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : entries) sorted.put(e.getKey(), e.getValue());
        return sorted;
    }

    static Object valueAt(Object value, String childPath) {
        for (String segment : childPath.split("/")) {
            if (segment.isEmpty()) continue;
            if (!(value instanceof Map)) return null;
            value = ((Map<?, ?>) value).get(segment);
        }
        return value;
    }

    /** Keys that are 32-bit integers come first, numerically; then the rest as strings. */
    private static int compareKeys(String a, String b) {
        Integer ia = asInt(a), ib = asInt(b);
        if (ia != null && ib != null) return Integer.compare(ia, ib);
        if (ia != null) return -1;
        if (ib != null) return 1;
        return a.compareTo(b);
    }

    private static Integer asInt(String key) {
        if (!key.matches("-?(0|[1-9][0-9]{0,9})")) return null;
        long value = Long.parseLong(key);
        return value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE ? (int) value : null;
    }

    /** null, false, true, numbers, strings, then objects. */
    private static int compareValues(Object a, Object b) {
        int ra = rank(a), rb = rank(b);
        if (ra != rb) return Integer.compare(ra, rb);
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (Boolean.FALSE.equals(v)) return 1;
        if (Boolean.TRUE.equals(v)) return 2;
        if (v instanceof Number) return 3;
        if (v instanceof String) return 4;
        return 5;
    }
}
