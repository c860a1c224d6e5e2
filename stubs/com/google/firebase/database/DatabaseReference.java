// Stand-in for the Firebase Realtime Database (com.google.firebase.database), written for this
// project: in-memory, for the Robolectric host.
// A path into the one tree of FirebaseDatabase.
package com.google.firebase.database;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DatabaseReference {
    private final FirebaseDatabase database;
    private final List<String> path;

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        childPath.addAll(FirebaseDatabase.segments(pathString));
        return new DatabaseReference(database, childPath);
    }

    public DatabaseReference push() {
        return child(database.nextPushKey());
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    public void setValue(Object value) {
        database.write(path, toStored(value));
    }

    public void removeValue() {
        database.write(path, null);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.readLater(path, getKey(), listener);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        database.watchChildren(path, listener);
        return listener;
    }

    /** The listener hears nothing more, not even what was already on its way. */
    public void removeEventListener(ChildEventListener listener) {
        database.unwatchChildren(path, listener);
    }

    /**
     * The tree's form of a value: String and Boolean as they are, whole numbers as Long, other
     * numbers as Double, a Map or a model (its non-static fields by name) as a TreeMap without
     * null entries, and null for nothing (also for a map that ends up empty).
     */
    private static Object toStored(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Double || value instanceof Float) return ((Number) value).doubleValue();
        if (value instanceof Number) return ((Number) value).longValue();
        TreeMap<String, Object> map = new TreeMap<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                Object child = toStored(e.getValue());
                if (child != null) map.put(String.valueOf(e.getKey()), child);
            }
        } else {
            for (Field field : value.getClass().getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) continue;
                field.setAccessible(true);
                Object child;
                try {
                    child = toStored(field.get(value));
                } catch (IllegalAccessException e) {
                    throw new DatabaseException("Can't read field " + field.getName(), e);
                }
                if (child != null) map.put(field.getName(), child);
            }
        }
        return map.isEmpty() ? null : map;
    }
}
