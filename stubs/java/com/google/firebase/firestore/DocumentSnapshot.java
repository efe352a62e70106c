/*
 * Stand-in for com.google.firebase.firestore.DocumentSnapshot of the Firebase SDK (not served
 * here): a copy of one document as the FirebaseFirestore stand-in held it.
 */
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot {

    private final String id;
    private final Map<String, Object> data;

    DocumentSnapshot(String id, Map<String, Object> data) {
        this.id = id;
        this.data = data;
    }

    public String getId() {
        return id;
    }

    public boolean exists() {
        return data != null;
    }

    /**
     * Null when the document does not exist.
     */
    public Map<String, Object> getData() {
        return data;
    }
}
