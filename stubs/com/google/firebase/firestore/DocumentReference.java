// Stand-in for Cloud Firestore (not served here): one document of the in-memory store.
// Written for this project's calls only.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.firebase.Timestamp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes one document. Writes happen at call time (bad data throws
 * IllegalArgumentException there and then); the returned Task completes on the main looper.
 */
public class DocumentReference {

    private final FirebaseFirestore firestore;
    private final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(firestore, Paths.checkCollection(Paths.child(path, collectionPath)));
    }

    public Task<DocumentSnapshot> get() {
        return FirebaseFirestore.completed(firestore.read(path));
    }

    /** Replaces the whole document with data (a Map of field names to values). */
    public Task<Void> set(Object data) {
        Map<?, ?> fields = asMap(data);
        return finish(firestore.write(path, current -> {
            List<Values.Transform> transforms = new ArrayList<>();
            HashMap<String, Object> doc = Values.normalizeFields(fields, new ArrayList<>(), transforms);
            return Values.applyTransforms(doc, transforms, Timestamp.now());
        }));
    }

    /** With SetOptions.merge(): writes the given fields (nested maps merged), keeps the others. */
    public Task<Void> set(Object data, SetOptions options) {
        if (options == null || !options.merge) return set(data);
        Map<?, ?> fields = asMap(data);
        return finish(firestore.write(path, current -> {
            List<Values.Transform> transforms = new ArrayList<>();
            HashMap<String, Object> doc = current != null ? current : new HashMap<>();
            Values.mergeInto(doc, fields, new ArrayList<>(), transforms);
            return Values.applyTransforms(doc, transforms, Timestamp.now());
        }));
    }

    /**
     * Sets one field (a dot-separated path) of an existing document. Fails the Task with
     * FirebaseFirestoreException NOT_FOUND if the document does not exist.
     */
    public Task<Void> update(String field, Object value) {
        List<String> fieldPath = Values.fieldPath(field);
        return finish(firestore.write(path, current -> {
            if (current == null) {
                throw new FirebaseFirestoreException(
                        "No document to update: " + path, FirebaseFirestoreException.Code.NOT_FOUND);
            }
            List<Values.Transform> transforms = new ArrayList<>();
            if (value instanceof FieldValue) {
                transforms.add(new Values.Transform(fieldPath, (FieldValue) value));
            } else {
                Values.setAt(current, fieldPath, Values.normalize(value, fieldPath, transforms));
            }
            return Values.applyTransforms(current, transforms, Timestamp.now());
        }));
    }

    public Task<Void> delete() {
        return finish(firestore.write(path, current -> null));
    }

    /** Calls listener on the main looper with the current snapshot, then after every change. */
    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        return firestore.listen(path, listener);
    }

    private static Task<Void> finish(FirebaseFirestoreException failure) {
        return failure == null ? FirebaseFirestore.completed(null) : FirebaseFirestore.failed(failure);
    }

    private static Map<?, ?> asMap(Object data) {
        // Firestore also takes plain Java objects and maps their properties to fields; this stub
        // takes only a Map and throws for anything else, null included.
        if (!(data instanceof Map)) {
            throw new IllegalArgumentException("Document data must be a Map, got "
                    + (data == null ? "null" : data.getClass().getName()));
        }
        return (Map<?, ?>) data;
    }
}
