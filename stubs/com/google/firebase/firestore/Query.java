// Stand-in for Cloud Firestore (not served here): equality / array-contains queries over one
// collection of the in-memory store. Written for this project's calls only.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** An immutable query: a collection path plus filters that must all match. */
public class Query {

    final FirebaseFirestore firestore;
    final String collectionPath;
    private final List<Filter> filters;

    Query(FirebaseFirestore firestore, String collectionPath, List<Filter> filters) {
        this.firestore = firestore;
        this.collectionPath = collectionPath;
        this.filters = filters;
    }

    public Query whereEqualTo(String field, Object value) {
        Object expected = Values.normalize(value);
        return with(doc -> containsPath(doc, field)
                && Values.sameValue(Values.getAt(doc, Values.fieldPath(field)), expected));
    }

    public Query whereArrayContains(String field, Object value) {
        Object expected = Values.normalize(value);
        return with(doc -> {
            Object actual = Values.getAt(doc, Values.fieldPath(field));
            if (!(actual instanceof List)) return false;
            for (Object element : (List<?>) actual) {
                if (Values.sameValue(element, expected)) return true;
            }
            return false;
        });
    }

    /** Runs the query now; the Task completes on the main looper. */
    public Task<QuerySnapshot> get() {
        return FirebaseFirestore.completed(new QuerySnapshot(firestore.query(collectionPath, filters)));
    }

    private Query with(Filter filter) {
        List<Filter> more = new ArrayList<>(filters);
        more.add(filter);
        return new Query(firestore, collectionPath, Collections.unmodifiableList(more));
    }

    /** A field that is present but null still matches whereEqualTo(field, null); a missing one does not. */
    private static boolean containsPath(Map<String, Object> doc, String field) {
        List<String> path = Values.fieldPath(field);
        Object node = doc;
        for (String key : path) {
            if (!(node instanceof Map) || !((Map<?, ?>) node).containsKey(key)) return false;
            node = ((Map<?, ?>) node).get(key);
        }
        return true;
    }

    interface Filter {
        boolean matches(Map<String, Object> document);
    }
}
