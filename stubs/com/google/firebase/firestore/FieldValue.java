// Stand-in for Cloud Firestore (not served here): special values that transform a field when
// written to the in-memory store. Written for this project's calls only.
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.util.ArrayList;
import java.util.List;

/**
 * A sentinel usable as a field value in set, set-merge and update (not inside arrays). It is
 * applied to the field's value after the rest of the write.
 */
public abstract class FieldValue {

    FieldValue() {
    }

    /** The field's new value, given its current value (null if missing) and the write's time. */
    abstract Object apply(Object current, Timestamp writeTime);

    /** The time of the write, stored as a Timestamp. */
    public static FieldValue serverTimestamp() {
        return new FieldValue() {
            @Override
            Object apply(Object current, Timestamp writeTime) {
                // Uses this device's clock at write time; Firestore stores the server's time, and
                // local snapshots show null for it until the server confirms the write.
                return writeTime;
            }
        };
    }

    /** Appends each element not already in the array; a non-array field becomes a new array. */
    public static FieldValue arrayUnion(Object... elements) {
        return new FieldValue() {
            @Override
            Object apply(Object current, Timestamp writeTime) {
                ArrayList<Object> result = current instanceof List ? new ArrayList<>((List<?>) current) : new ArrayList<>();
                for (Object element : normalizedElements(elements)) {
                    if (!result.contains(element)) result.add(element);
                }
                return result;
            }
        };
    }

    /** Removes every element equal to one of these; a non-array field becomes an empty array. */
    public static FieldValue arrayRemove(Object... elements) {
        return new FieldValue() {
            @Override
            Object apply(Object current, Timestamp writeTime) {
                ArrayList<Object> result = current instanceof List ? new ArrayList<>((List<?>) current) : new ArrayList<>();
                result.removeAll(normalizedElements(elements));
                return result;
            }
        };
    }

    /** Adds n to a numeric field; a missing or non-numeric field counts as 0. */
    public static FieldValue increment(long n) {
        return new FieldValue() {
            @Override
            Object apply(Object current, Timestamp writeTime) {
                if (current instanceof Double) return (Double) current + n;
                if (current instanceof Long) {
                    long a = (Long) current;
                    long sum = a + n;
                    // Saturate instead of wrapping around on overflow.
                    if (((a ^ sum) & (n ^ sum)) < 0) return a < 0 ? Long.MIN_VALUE : Long.MAX_VALUE;
                    return sum;
                }
                return n;
            }
        };
    }

    /** Adds n to a numeric field; a missing or non-numeric field counts as 0. */
    public static FieldValue increment(double n) {
        return new FieldValue() {
            @Override
            Object apply(Object current, Timestamp writeTime) {
                if (current instanceof Number) return ((Number) current).doubleValue() + n;
                return n;
            }
        };
    }

    private static List<Object> normalizedElements(Object[] elements) {
        // The elements themselves, stored as array elements (no sentinels allowed among them).
        @SuppressWarnings("unchecked")
        List<Object> list = (List<Object>) Values.normalize(elements == null ? new Object[]{null} : elements);
        return list;
    }
}
