// Stand-in for Cloud Firestore (not served here): a read of one document of the in-memory store.
// Written for this project's calls only.
package com.google.firebase.firestore;

import java.util.HashMap;
import java.util.Map;

/** The document as it was when read; a missing document has exists() false and null data. */
public class DocumentSnapshot {

    /**
     * Firebase's snapshot also has getId, get(field) and typed getters; here only exists and
     * getData.
     */
    private final HashMap<String, Object> data;

    DocumentSnapshot(HashMap<String, Object> data) {
        this.data = data == null ? null : Values.copyMap(data);
    }

    public boolean exists() {
        return data != null;
    }

    /** A fresh deep copy of the fields on every call, or null if the document does not exist. */
    public Map<String, Object> getData() {
        return data == null ? null : Values.copyMap(data);
    }
}
