// Stand-in for Cloud Firestore (not served here): a collection of the in-memory store.
// Written for this project's calls only.
package com.google.firebase.firestore;

import java.util.Collections;

/** A collection path; as a Query it selects every document directly in the collection. */
public class CollectionReference extends Query {

    CollectionReference(FirebaseFirestore firestore, String path) {
        super(firestore, path, Collections.emptyList());
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(firestore, Paths.checkDocument(Paths.child(collectionPath, documentPath)));
    }
}
