// Stand-in for Cloud Firestore (not served here): a document found by a query of the in-memory
// store (it always exists). Written for this project's calls only.
package com.google.firebase.firestore;

import java.util.HashMap;

public class QueryDocumentSnapshot extends DocumentSnapshot {

    QueryDocumentSnapshot(HashMap<String, Object> data) {
        super(data);
    }
}
