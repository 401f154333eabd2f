// Stand-in for Cloud Firestore (not served here): handle of a snapshot listener of the in-memory
// store. Written for this project's calls only.
package com.google.firebase.firestore;

public interface ListenerRegistration {
    /** Stops the listener; events already queued for it are dropped. */
    void remove();
}
