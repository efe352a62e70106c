/*
 * Stand-in for com.google.firebase.firestore.FirebaseFirestore of the Firebase SDK (not served
 * here), with only the members the project calls. It keeps the documents in memory for the life of
 * the process, keyed by their path, and sends nothing anywhere.
 */
package com.google.firebase.firestore;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class FirebaseFirestore {

    private static final FirebaseFirestore instance = new FirebaseFirestore();

    /**
     * Collection path -> (document id -> document data), documents in the order they were made.
     * Guarded by itself.
     */
    final Map<String, LinkedHashMap<String, Map<String, Object>>> collections = new HashMap<>();

    public static FirebaseFirestore getInstance() {
        return instance;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }
}
