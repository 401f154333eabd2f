// Stand-in for Cloud Firestore (not served here): the error of a failed operation of the
// in-memory store. Written for this project's calls only.
package com.google.firebase.firestore;

import com.google.firebase.FirebaseException;

public class FirebaseFirestoreException extends FirebaseException {

    /** Why an operation failed. Only the cases this store produces. */
    public enum Code {
        NOT_FOUND
    }

    private final Code code;

    public FirebaseFirestoreException(String message, Code code) {
        super(message);
        this.code = code;
    }

    public Code getCode() {
        return code;
    }
}
