// Stand-in for the Firebase Realtime Database SDK (not served by any registry): one JSON-like
// tree held in this process, started from stubs/firebase-seed.json. Writes complete a real gms
// Task and fire, on the main looper, every value listener whose result they change.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Scanner;
import java.util.TreeMap;

public class FirebaseDatabase {

    /** Firebase's key order: keys that read as 32-bit integers first, by number; then the rest as text. */
    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer x = asInt(a), y = asInt(b);
            if (x != null && y != null) return x.compareTo(y);
            if (x != null) return -1;
            if (y != null) return 1;
            return a.compareTo(b);
        }
    };

    private static FirebaseDatabase instance;

    private final TreeMap<String, Object> root = new TreeMap<>(KEY_ORDER);
    private final List<Registration> registrations = new ArrayList<>();
    private final Handler mainThread = new Handler(Looper.getMainLooper());

    /**
     * No FirebaseApp is needed here, and one tree is shared for the whole process; the SDK's
     * getInstance throws IllegalStateException when the default FirebaseApp is not initialized.
     */
    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) instance = new FirebaseDatabase();
        return instance;
    }

    private FirebaseDatabase() {
        try (InputStream in = FirebaseDatabase.class.getResourceAsStream("/firebase-seed.json")) {
            if (in != null) {
                Object seed = toTree(fromJson(new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next())));
                if (seed != null) root.putAll((Map<String, Object>) seed);
            }
        } catch (Exception e) {
            throw new DatabaseException("Cannot read the seed file: " + e);
        }
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    // ---- reading ----

    synchronized Object read(String path) {
        Object node = root;
        for (String key : segments(path)) {
            if (!(node instanceof Map)) return null;
            node = ((Map<String, Object>) node).get(key);
        }
        return copy(node);
    }

    void listen(Query query, ValueEventListener listener, boolean once) {
        final Registration registration = new Registration(query, listener);
        synchronized (this) {
            registration.last = query.evaluate();
            if (!once) registrations.add(registration);
        }
        deliver(registration, registration.last);
    }

    /** Ends the listener's registrations at path; an answer already posted to it is dropped too. */
    synchronized void unlisten(String path, ValueEventListener listener) {
        for (Iterator<Registration> it = registrations.iterator(); it.hasNext(); ) {
            Registration registration = it.next();
            if (registration.listener != listener || !registration.query.path.equals(path)) continue;
            registration.removed = true;
            it.remove();
        }
    }

    // ---- writing ----

    Task<Void> write(String path, Object value) {
        synchronized (this) {
            put(path, toTree(value));
        }
        return changed(path);
    }

    Task<Void> update(String path, Map<String, Object> values) {
        synchronized (this) {
            for (Map.Entry<String, Object> entry : values.entrySet()) {
                put(join(path, entry.getKey()), toTree(entry.getValue()));
            }
        }
        return changed(path);
    }

    private void put(String path, Object value) {
        List<String> keys = segments(path);
        if (keys.isEmpty()) {
            root.clear();
            if (value instanceof Map) root.putAll((Map<String, Object>) value);
            return;
        }
        List<Map<String, Object>> parents = new ArrayList<>();
        Map<String, Object> node = root;
        for (String key : keys.subList(0, keys.size() - 1)) {
            parents.add(node);
            Object next = node.get(key);
            if (!(next instanceof Map)) {
                if (value == null) return;
                next = new TreeMap<String, Object>(KEY_ORDER);
                node.put(key, next);
            }
            node = (Map<String, Object>) next;
        }
        String last = keys.get(keys.size() - 1);
        if (value != null) {
            node.put(last, value);
            return;
        }
        node.remove(last);
        // Firebase keeps no empty nodes: drop the parents the removal emptied.
        for (int i = parents.size() - 1; i >= 0 && node.isEmpty(); i--) {
            parents.get(i).remove(keys.get(i));
            node = parents.get(i);
        }
    }

    private Task<Void> changed(String path) {
        List<Registration> touched = new ArrayList<>();
        synchronized (this) {
            for (Registration registration : registrations) {
                String at = registration.query.path;
                if (!related(at, path)) continue;
                Object now = registration.query.evaluate();
                if (Objects.equals(now, registration.last)) continue;
                registration.last = now;
                touched.add(registration);
            }
        }
        for (Registration registration : touched) deliver(registration, registration.last);
        // The returned Task has already succeeded; the SDK completes it only when the server
        // acknowledges the write, and fails it when, for example, the security rules deny it.
        TaskCompletionSource<Void> done = new TaskCompletionSource<>();
        done.setResult(null);
        return done.getTask();
    }

    private void deliver(final Registration registration, final Object value) {
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                if (!registration.removed) registration.listener.onDataChange(new DataSnapshot(registration.query.getRef(), value));
            }
        });
    }

    // ---- helpers for the tree ----

    static List<String> segments(String path) {
        List<String> keys = new ArrayList<>();
        for (String key : path.split("/")) if (!key.isEmpty()) keys.add(key);
        return keys;
    }

    static String join(String path, String child) {
        return path.isEmpty() ? String.join("/", segments(child)) : path + "/" + String.join("/", segments(child));
    }

    private static boolean related(String a, String b) {
        return a.isEmpty() || b.isEmpty() || a.equals(b) || a.startsWith(b + "/") || b.startsWith(a + "/");
    }

    static Object copy(Object node) {
        if (!(node instanceof Map)) return node;
        TreeMap<String, Object> copy = new TreeMap<>(KEY_ORDER);
        for (Map.Entry<String, Object> entry : ((Map<String, Object>) node).entrySet()) {
            copy.put(entry.getKey(), copy(entry.getValue()));
        }
        return copy;
    }

    /** Turns what the app writes into tree values: text, booleans, longs, doubles and maps; null or empty removes. */
    static Object toTree(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Double || value instanceof Float) return ((Number) value).doubleValue();
        if (value instanceof Number) return ((Number) value).longValue();
        if (value instanceof Map) {
            TreeMap<String, Object> node = new TreeMap<>(KEY_ORDER);
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object child = toTree(entry.getValue());
                if (child != null) node.put(String.valueOf(entry.getKey()), child);
            }
            return node.isEmpty() ? null : node;
        }
        // A List or a plain Java object throws here, whereas the SDK's setValue also accepts lists
        // and custom objects, mapping an object through its getters or public fields.
        throw new DatabaseException("Serializing values of type " + value.getClass().getName() + " is not supported");
    }

    private static Object fromJson(Object json) throws Exception {
        if (json instanceof JSONObject) {
            TreeMap<String, Object> map = new TreeMap<>(KEY_ORDER);
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(((JSONObject) json).get(key)));
            }
            return map;
        }
        return json == JSONObject.NULL ? null : json;
    }

    private static Integer asInt(String key) {
        if (!key.matches("-?[1-9][0-9]{0,9}|0")) return null;
        long number = Long.parseLong(key);
        return number == (int) number ? (int) number : null;
    }

    private static class Registration {
        final Query query;
        final ValueEventListener listener;
        Object last;
        boolean removed;

        Registration(Query query, ValueEventListener listener) {
            this.query = query;
            this.listener = listener;
        }
    }
}
