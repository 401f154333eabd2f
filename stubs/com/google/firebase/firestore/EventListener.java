// Stand-in for Cloud Firestore (not served here): callback of a snapshot listener of the
// in-memory store. Written for this project's calls only.
package com.google.firebase.firestore;

/** Gets either a value or an error (this store never reports errors to listeners). */
public interface EventListener<T> {
    void onEvent(T value, FirebaseFirestoreException error);
}
