/*
 * Stand-in for com.google.firebase.firestore.CollectionReference of the Firebase SDK (not served
 * here), with only the members the project and its tests use; the documents live in the
 * FirebaseFirestore stand-in's memory.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CollectionReference {

    private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final int ID_LENGTH = 20;
    private static final SecureRandom random = new SecureRandom();

    private final FirebaseFirestore firestore;
    private final String path;

    CollectionReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    /**
     * A reference to a new document with a random id; nothing is stored until it is set.
     */
    public DocumentReference document() {
        StringBuilder id = new StringBuilder(ID_LENGTH);
        for(int i = 0; i < ID_LENGTH; i++) {
            id.append(ID_CHARS.charAt(random.nextInt(ID_CHARS.length())));
        }
        return document(id.toString());
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(firestore, this, documentPath);
    }

    /**
     * Stores data as a new document with a random id.
     */
    public Task<DocumentReference> add(Object data) {
        DocumentReference reference = document();
        reference.set(data);
        return Tasks.forResult(reference);
    }

    /**
     * The documents of this collection, in the order they were made.
     */
    public Task<QuerySnapshot> get() {
        List<DocumentSnapshot> documents = new ArrayList<>();
        synchronized(firestore.collections) {
            LinkedHashMap<String, Map<String, Object>> stored = firestore.collections.get(path);
            if(stored != null) {
                for(Map.Entry<String, Map<String, Object>> entry : stored.entrySet()) {
                    documents.add(new DocumentSnapshot(entry.getKey(), new LinkedHashMap<>(entry.getValue())));
                }
            }
        }
        return Tasks.forResult(new QuerySnapshot(documents));
    }
}
