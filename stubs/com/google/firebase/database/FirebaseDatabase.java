// Stand-in for the Firebase Realtime Database (com.google.firebase.database), written for this
// project: in-memory, for the Robolectric host.
// One tree for the whole process. A node is null (nothing), a String, Long, Double or Boolean, or a
// TreeMap of child name to node; no empty map is ever kept. Writes change the tree at once; the
// callbacks they cause are posted to the main looper.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {
    // Ascending in ASCII order, so that keys of equal length sort as their values do.
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static FirebaseDatabase instance;

    private Object root;
    private final List<ChildWatch> watches = new ArrayList<>();
    private long lastPushStamp;

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) instance = new FirebaseDatabase();
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, Collections.<String>emptyList());
    }

    /** A copy of the node at the path, or null when nothing is stored there. */
    synchronized Object read(List<String> path) {
        Object node = root;
        for (String key : path) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(key);
        }
        return copy(node);
    }

    /** Stores an already converted value at the path (null removes), then tells child listeners. */
    synchronized void write(List<String> path, Object value) {
        root = put(root, path, 0, value);
        for (ChildWatch watch : watches) postChildChanges(watch);
    }

    void readLater(final List<String> path, final String key, final ValueEventListener listener) {
        postToMain(() -> listener.onDataChange(new DataSnapshot(key, read(path))));
    }

    synchronized void watchChildren(List<String> path, ChildEventListener listener) {
        ChildWatch watch = new ChildWatch(path, listener);
        watches.add(watch);
        postChildChanges(watch);
    }

    synchronized void unwatchChildren(List<String> path, ChildEventListener listener) {
        for (ChildWatch watch : watches) {
            if (watch.listener == listener && watch.path.equals(path)) {
                watches.remove(watch);
                return;
            }
        }
    }

    /**
     * A new key: the time in milliseconds shifted left by 10 bits plus a counter in those bits,
     * never less than the last key's value plus one, written as 10 digits of 6 bits each.
     */
    synchronized String nextPushKey() {
        lastPushStamp = Math.max(System.currentTimeMillis() << 10, lastPushStamp + 1);
        char[] key = new char[10];
        long value = lastPushStamp;
        for (int i = key.length - 1; i >= 0; i--) {
            key[i] = PUSH_CHARS.charAt((int) (value & 63));
            value >>>= 6;
        }
        return new String(key);
    }

    /** The node with the value put at path[depth..]; null when nothing is left in it. */
    @SuppressWarnings("unchecked")
    private static Object put(Object node, List<String> path, int depth, Object value) {
        if (depth == path.size()) return value;
        if (!(node instanceof Map)) {
            if (value == null) return node; // nothing stored below here to remove
            node = new TreeMap<String, Object>();
        }
        Map<String, Object> map = (Map<String, Object>) node;
        String key = path.get(depth);
        Object child = put(map.get(key), path, depth + 1, value);
        if (child == null) map.remove(key);
        else map.put(key, child);
        return map.isEmpty() ? null : map;
    }

    /** Posts what changed among the watched node's children since the listener last heard. */
    private void postChildChanges(ChildWatch watch) {
        Object node = read(watch.path);
        @SuppressWarnings("unchecked")
        final TreeMap<String, Object> now = node instanceof Map ? (TreeMap<String, Object>) node : new TreeMap<String, Object>();
        final ChildEventListener listener = watch.listener;
        for (Map.Entry<String, Object> old : watch.seen.entrySet()) {
            if (!now.containsKey(old.getKey())) {
                final DataSnapshot gone = new DataSnapshot(old.getKey(), old.getValue());
                postWhileWatched(watch, () -> listener.onChildRemoved(gone));
            }
        }
        for (Map.Entry<String, Object> child : now.entrySet()) {
            final DataSnapshot snapshot = new DataSnapshot(child.getKey(), child.getValue());
            final String previous = now.lowerKey(child.getKey());
            Object before = watch.seen.get(child.getKey());
            if (before == null) postWhileWatched(watch, () -> listener.onChildAdded(snapshot, previous));
            else if (!before.equals(child.getValue())) postWhileWatched(watch, () -> listener.onChildChanged(snapshot, previous));
        }
        watch.seen = now;
    }

    /** Posts a child event that is dropped if its listener is removed before it runs. */
    private void postWhileWatched(final ChildWatch watch, final Runnable event) {
        postToMain(() -> {
            if (isWatched(watch)) event.run();
        });
    }

    private synchronized boolean isWatched(ChildWatch watch) {
        return watches.contains(watch);
    }

    /** Deep copy: maps are copied, leaves are immutable. */
    @SuppressWarnings("unchecked")
    static Object copy(Object node) {
        if (!(node instanceof Map)) return node;
        TreeMap<String, Object> out = new TreeMap<>();
        for (Map.Entry<String, Object> e : ((Map<String, Object>) node).entrySet()) out.put(e.getKey(), copy(e.getValue()));
        return out;
    }

    /** The names in a path such as "a/b/c"; a path with no name in it is refused. */
    static List<String> segments(String path) {
        List<String> names = new ArrayList<>();
        for (String name : path.split("/")) {
            if (!name.isEmpty()) names.add(name);
        }
        if (names.isEmpty()) throw new DatabaseException("Invalid path: \"" + path + "\"");
        return names;
    }

    private static void postToMain(Runnable work) {
        new Handler(Looper.getMainLooper()).post(work);
    }

    private static class ChildWatch {
        final List<String> path;
        final ChildEventListener listener;
        TreeMap<String, Object> seen = new TreeMap<>();

        ChildWatch(List<String> path, ChildEventListener listener) {
            this.path = path;
            this.listener = listener;
        }
    }
}
