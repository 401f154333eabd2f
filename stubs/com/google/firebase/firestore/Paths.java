// Stand-in for Cloud Firestore (not served here): path helpers of the in-memory store.
// Written for this project's calls only.
package com.google.firebase.firestore;

/** Slash-separated paths: collections have an odd number of segments, documents an even one. */
final class Paths {
    private Paths() {
    }

    static String checkCollection(String path) {
        int n = segments(path);
        if (n % 2 != 1) throw new IllegalArgumentException("Not a collection path: " + path);
        return path;
    }

    static String checkDocument(String path) {
        int n = segments(path);
        if (n % 2 != 0) throw new IllegalArgumentException("Not a document path: " + path);
        return path;
    }

    static String child(String parent, String relative) {
        if (relative == null) throw new IllegalArgumentException("Path must not be null");
        return parent + "/" + relative;
    }

    static String parent(String path) {
        int i = path.lastIndexOf('/');
        return i < 0 ? "" : path.substring(0, i);
    }

    private static int segments(String path) {
        if (path == null || path.isEmpty()) throw new IllegalArgumentException("Path must not be empty");
        String[] parts = path.split("/", -1);
        for (String p : parts) {
            if (p.isEmpty()) throw new IllegalArgumentException("Invalid path: " + path);
        }
        return parts.length;
    }
}
