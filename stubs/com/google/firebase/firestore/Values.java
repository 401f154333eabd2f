// Stand-in for Cloud Firestore (not served here): how the in-memory store converts, copies and
// transforms field values. Written for this project's calls only.
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stored values are: null, String, Boolean, Long, Double, Timestamp, ArrayList and HashMap (String
 * keys) of stored values. Date becomes Timestamp, Integer/Short/Byte become Long, Float becomes
 * Double, any List or Object[] becomes ArrayList, any Map becomes HashMap. Anything else is
 * rejected with IllegalArgumentException.
 */
final class Values {
    private Values() {
    }

    /** A FieldValue met at a field path while converting written data. */
    static final class Transform {
        final List<String> path;
        final FieldValue fieldValue;

        Transform(List<String> path, FieldValue fieldValue) {
            this.path = path;
            this.fieldValue = fieldValue;
        }
    }

    /** Converts a value where no FieldValue may appear (query operands, array elements). */
    static Object normalize(Object value) {
        return normalize(value, null, null);
    }

    /**
     * Converts a value to its stored form. FieldValues inside maps are left out and collected in
     * transforms with their path (path and transforms null: FieldValues are not allowed).
     */
    static Object normalize(Object value, List<String> path, List<Transform> transforms) {
        if (value == null || value instanceof String || value instanceof Boolean || value instanceof Long
                || value instanceof Double || value instanceof Timestamp) {
            return value;
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float) {
            return ((Float) value).doubleValue();
        }
        if (value instanceof Date) {
            return new Timestamp((Date) value);
        }
        if (value instanceof Object[]) {
            value = Arrays.asList((Object[]) value);
        }
        if (value instanceof List) {
            ArrayList<Object> list = new ArrayList<>();
            // Nested lists are accepted here; Cloud Firestore rejects an array directly inside an
            // array.
            for (Object element : (List<?>) value) list.add(normalize(element, null, null));
            return list;
        }
        if (value instanceof Map) {
            return normalizeFields((Map<?, ?>) value, path, transforms);
        }
        if (value instanceof FieldValue) {
            throw new IllegalArgumentException("FieldValue is only supported as a field value outside arrays");
        }
        // Cloud Firestore also stores GeoPoint, Blob and DocumentReference and maps plain Java
        // objects to fields; all of these are rejected here.
        throw new IllegalArgumentException("Unsupported field value type: " + value.getClass().getName());
    }

    static HashMap<String, Object> normalizeFields(Map<?, ?> fields, List<String> path, List<Transform> transforms) {
        HashMap<String, Object> result = new HashMap<>();
        for (Map.Entry<?, ?> e : fields.entrySet()) {
            String key = key(e.getKey());
            List<String> childPath = path == null ? null : append(path, key);
            if (e.getValue() instanceof FieldValue && transforms != null) {
                transforms.add(new Transform(childPath, (FieldValue) e.getValue()));
            } else {
                result.put(key, normalize(e.getValue(), childPath, transforms));
            }
        }
        return result;
    }

    /** Set-merge: writes each given leaf field into target (non-empty maps merge recursively). */
    static void mergeInto(HashMap<String, Object> target, Map<?, ?> fields, List<String> path, List<Transform> transforms) {
        for (Map.Entry<?, ?> e : fields.entrySet()) {
            String key = key(e.getKey());
            List<String> childPath = append(path, key);
            Object value = e.getValue();
            if (value instanceof FieldValue) {
                transforms.add(new Transform(childPath, (FieldValue) value));
            } else if (value instanceof Map && !((Map<?, ?>) value).isEmpty()) {
                Object existing = target.get(key);
                @SuppressWarnings("unchecked")
                HashMap<String, Object> child = existing instanceof HashMap
                        ? (HashMap<String, Object>) existing : new HashMap<>();
                mergeInto(child, (Map<?, ?>) value, childPath, transforms);
                target.put(key, child);
            } else {
                target.put(key, normalize(value, childPath, transforms));
            }
        }
    }

    /** Applies the collected FieldValues, in order, to the written document; returns it. */
    static HashMap<String, Object> applyTransforms(HashMap<String, Object> doc, List<Transform> transforms, Timestamp writeTime) {
        for (Transform t : transforms) {
            setAt(doc, t.path, t.fieldValue.apply(getAt(doc, t.path), writeTime));
        }
        return doc;
    }

    /** "a.b" -> [a, b]. */
    static List<String> fieldPath(String field) {
        if (field == null || field.isEmpty()) throw new IllegalArgumentException("Field path must not be empty");
        List<String> parts = Arrays.asList(field.split("\\.", -1));
        // Only empty segments are refused here; Cloud Firestore's dotted paths also reject '~',
        // '*', '/', '[' and ']'.
        if (parts.contains("")) throw new IllegalArgumentException("Invalid field path: " + field);
        return parts;
    }

    /** The value at a field path, or null if missing. */
    static Object getAt(Map<String, Object> doc, List<String> path) {
        Object node = doc;
        for (String key : path) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    /** Puts a value at a field path, creating (or replacing non-map values by) maps on the way. */
    @SuppressWarnings("unchecked")
    static void setAt(HashMap<String, Object> doc, List<String> path, Object value) {
        HashMap<String, Object> node = doc;
        for (String key : path.subList(0, path.size() - 1)) {
            Object child = node.get(key);
            if (!(child instanceof HashMap)) {
                child = new HashMap<String, Object>();
                node.put(key, child);
            }
            node = (HashMap<String, Object>) child;
        }
        node.put(path.get(path.size() - 1), value);
    }

    /** Query equality: numbers compare by value across Long/Double, anything else with equals. */
    static boolean sameValue(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            if (a instanceof Long && b instanceof Long) return a.equals(b);
            // NaN never equals NaN here, while a Cloud Firestore equality filter on NaN matches
            // fields holding NaN.
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        }
        return a == null ? b == null : a.equals(b);
    }

    static HashMap<String, Object> copyMap(Map<String, Object> map) {
        HashMap<String, Object> result = new HashMap<>();
        for (Map.Entry<String, Object> e : map.entrySet()) result.put(e.getKey(), copy(e.getValue()));
        return result;
    }

    @SuppressWarnings("unchecked")
    private static Object copy(Object value) {
        if (value instanceof List) {
            ArrayList<Object> list = new ArrayList<>();
            for (Object element : (List<Object>) value) list.add(copy(element));
            return list;
        }
        if (value instanceof Map) return copyMap((Map<String, Object>) value);
        return value; // String, Boolean, Long, Double, Timestamp and null are immutable
    }

    private static String key(Object key) {
        if (!(key instanceof String) || ((String) key).isEmpty()) {
            throw new IllegalArgumentException("Field names must be non-empty Strings, got " + key);
        }
        return (String) key;
    }

    private static List<String> append(List<String> path, String key) {
        List<String> result = new ArrayList<>(path);
        result.add(key);
        return result;
    }
}
