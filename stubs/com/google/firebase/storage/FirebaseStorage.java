// Stand-in for Firebase Storage (a file store, not served here): a small working store that keeps
// objects as files under <java.io.tmpdir>/firebase-storage/. Written for this project's calls only.
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    private FirebaseStorage() {}

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    /** The root of the store. */
    public StorageReference getReference() {
        return new StorageReference("");
    }

    /** Folder holding every stored object (not cached: java.io.tmpdir may change between runs). */
    static File rootFolder() {
        return new File(System.getProperty("java.io.tmpdir"), "firebase-storage");
    }
}
