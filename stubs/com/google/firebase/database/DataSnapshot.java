// Stand-in for the Firebase Realtime Database (com.google.firebase.database), written for this
// project: in-memory, for the Robolectric host.
// An unchanging copy of one node of the tree, taken when it was delivered.
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String key;
    private final Object value; // never handed out itself: the tree's form, see FirebaseDatabase

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    /** A String, Long, Double or Boolean, a copy of the stored Map, or null when nothing is here. */
    public Object getValue() {
        return FirebaseDatabase.copy(value);
    }

    public <T> T getValue(Class<T> type) {
        @SuppressWarnings("unchecked")
        T result = (T) convert(value, type);
        return result;
    }

    public DataSnapshot child(String path) {
        List<String> names = FirebaseDatabase.segments(path);
        Object node = value;
        for (String name : names) node = node instanceof Map ? ((Map<?, ?>) node).get(name) : null;
        return new DataSnapshot(names.get(names.size() - 1), node);
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                children.add(new DataSnapshot((String) e.getKey(), e.getValue()));
            }
        }
        return children;
    }

    public long getChildrenCount() {
        return value instanceof Map ? ((Map<?, ?>) value).size() : 0;
    }

    /** A stored node as the asked type; a value that does not fit throws DatabaseException. */
    private static Object convert(Object stored, Class<?> type) {
        if (stored == null) return null;
        type = boxed(type);
        if (type == String.class || type == Boolean.class || type == Long.class) {
            if (type.isInstance(stored)) return stored;
        } else if (type == Integer.class) {
            if (stored instanceof Long && (Long) stored == ((Long) stored).intValue()) return ((Long) stored).intValue();
        } else if (type == Double.class) {
            if (stored instanceof Number) return ((Number) stored).doubleValue();
        } else if (stored instanceof Map) {
            return toModel((Map<?, ?>) stored, type);
        }
        throw new DatabaseException("Can't convert a stored " + stored.getClass().getSimpleName()
                + " to " + type.getName());
    }

    /** A model made with its empty constructor, filled from the stored map field by field. */
    private static Object toModel(Map<?, ?> stored, Class<?> type) {
        Object model;
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            model = constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Can't make a " + type.getName() + " with an empty constructor", e);
        }
        for (Map.Entry<?, ?> e : stored.entrySet()) {
            Field field;
            try {
                field = type.getDeclaredField((String) e.getKey());
            } catch (NoSuchFieldException missing) {
                continue;
            }
            if (Modifier.isStatic(field.getModifiers())) continue;
            field.setAccessible(true);
            try {
                field.set(model, convert(e.getValue(), field.getType()));
            } catch (IllegalAccessException failed) {
                throw new DatabaseException("Can't set field " + field.getName(), failed);
            }
        }
        return model;
    }

    private static Class<?> boxed(Class<?> type) {
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == double.class) return Double.class;
        if (type == boolean.class) return Boolean.class;
        return type;
    }
}
