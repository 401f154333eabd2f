// Stand-in for Cloud Firestore (not served here): options of DocumentReference.set.
// Written for this project's calls only.
package com.google.firebase.firestore;

public final class SetOptions {

    private static final SetOptions MERGE = new SetOptions(true);

    final boolean merge;

    private SetOptions(boolean merge) {
        this.merge = merge;
    }

    /** set(data, merge()) writes only the fields in data and keeps the rest of the document. */
    public static SetOptions merge() {
        return MERGE;
    }
}
