// Stand-in for Cloud Firestore (not served here): a small in-memory document store, process-wide.
// Written for this project's calls only.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The one store of this process. Documents are kept by full path ("users/u1",
 * "nasheeds/n1/analytics/likes_data") in insertion order; a collection's documents are those whose
 * parent path is the collection path. Every operation does its work at call time and completes
 * its Task later, on the main looper.
 */
public class FirebaseFirestore {

    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();

    /** Full document path -> document fields (normalised values, see Values). */
    private final LinkedHashMap<String, HashMap<String, Object>> documents = new LinkedHashMap<>();
    /** Full document path -> live snapshot listeners of that document. */
    private final Map<String, List<SnapshotRegistration>> listeners = new HashMap<>();

    private FirebaseFirestore() {
    }

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, Paths.checkCollection(collectionPath));
    }

    // ---- store, used by the references and queries of this package ----

    /** A change to one document: gets a private copy of it (null if missing), returns the new fields or null to delete. */
    interface Mutation {
        HashMap<String, Object> apply(HashMap<String, Object> current) throws FirebaseFirestoreException;
    }

    /** Fresh snapshot of one document. */
    synchronized DocumentSnapshot read(String path) {
        return new DocumentSnapshot(documents.get(path));
    }

    /** Snapshots of the documents directly in a collection that pass every filter, in insertion order. */
    synchronized List<QueryDocumentSnapshot> query(String collectionPath, List<Query.Filter> filters) {
        List<QueryDocumentSnapshot> result = new ArrayList<>();
        // Results come in insertion order here; Firestore without orderBy returns them sorted by
        // document ID.
        for (Map.Entry<String, HashMap<String, Object>> e : documents.entrySet()) {
            if (!Paths.parent(e.getKey()).equals(collectionPath)) continue;
            boolean matches = true;
            for (Query.Filter f : filters) {
                if (!f.matches(e.getValue())) {
                    matches = false;
                    break;
                }
            }
            if (matches) result.add(new QueryDocumentSnapshot(e.getValue()));
        }
        return result;
    }

    /**
     * Applies a mutation at once and atomically. Listeners of the document hear of a real change
     * (posted to the main looper). A FirebaseFirestoreException from the mutation leaves the
     * document untouched and is returned; other exceptions (bad data) are thrown to the caller.
     */
    FirebaseFirestoreException write(String path, Mutation mutation) {
        synchronized (this) {
            HashMap<String, Object> old = documents.get(path);
            HashMap<String, Object> updated;
            try {
                updated = mutation.apply(old == null ? null : Values.copyMap(old));
            } catch (FirebaseFirestoreException e) {
                return e;
            }
            if (updated == null) {
                documents.remove(path);
            } else {
                documents.put(path, updated);
            }
            if (!Objects.equals(old, updated)) {
                List<SnapshotRegistration> live = listeners.get(path);
                if (live != null) {
                    for (SnapshotRegistration r : live) r.deliver(read(path));
                }
            }
            return null;
        }
    }

    /** Registers a document listener and sends it the current snapshot. */
    synchronized ListenerRegistration listen(String path, EventListener<DocumentSnapshot> listener) {
        SnapshotRegistration registration = new SnapshotRegistration(path, listener);
        List<SnapshotRegistration> live = listeners.get(path);
        if (live == null) {
            live = new CopyOnWriteArrayList<>();
            listeners.put(path, live);
        }
        live.add(registration);
        registration.deliver(read(path));
        return registration;
    }

    private synchronized void unlisten(SnapshotRegistration registration) {
        List<SnapshotRegistration> live = listeners.get(registration.path);
        if (live != null) {
            live.remove(registration);
            if (live.isEmpty()) listeners.remove(registration.path);
        }
    }

    private final class SnapshotRegistration implements ListenerRegistration {
        final String path;
        final EventListener<DocumentSnapshot> listener;
        volatile boolean removed;

        SnapshotRegistration(String path, EventListener<DocumentSnapshot> listener) {
            this.path = path;
            this.listener = listener;
        }

        void deliver(DocumentSnapshot snapshot) {
            onMain(() -> {
                if (!removed) listener.onEvent(snapshot, null);
            });
        }

        @Override
        public void remove() {
            removed = true;
            unlisten(this);
        }
    }

    // ---- task completion on the main looper, after the caller has returned ----

    static void onMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    static <T> Task<T> completed(T result) {
        TaskCompletionSource<T> tcs = new TaskCompletionSource<>();
        onMain(() -> tcs.setResult(result));
        return tcs.getTask();
    }

    static <T> Task<T> failed(Exception e) {
        TaskCompletionSource<T> tcs = new TaskCompletionSource<>();
        onMain(() -> tcs.setException(e));
        return tcs.getTask();
    }
}
