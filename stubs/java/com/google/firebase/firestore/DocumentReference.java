/*
 * Stand-in for com.google.firebase.firestore.DocumentReference of the Firebase SDK (not served
 * here), with only the members the project and its tests use; the documents live in the
 * FirebaseFirestore stand-in's memory.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;

public class DocumentReference {

    private final FirebaseFirestore firestore;
    private final CollectionReference parent;
    private final String id;

    DocumentReference(FirebaseFirestore firestore, CollectionReference parent, String id) {
        this.firestore = firestore;
        this.parent = parent;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getPath() {
        return parent.getPath() + "/" + id;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(firestore, getPath() + "/" + collectionPath);
    }

    /**
     * Replaces the document with data: a Map is stored as it is, another object as its public
     * fields by name (as Firestore maps a plain Java object).
     */
    public Task<Void> set(Object data) {
        Map<String, Object> document = toMap(data);
        synchronized(firestore.collections) {
            LinkedHashMap<String, Map<String, Object>> documents = firestore.collections.get(parent.getPath());
            if(documents == null) {
                documents = new LinkedHashMap<>();
                firestore.collections.put(parent.getPath(), documents);
            }
            documents.put(id, document);
        }
        // This task is already complete when returned, whereas the Firestore SDK finishes the
        // write asynchronously.
        return Tasks.forResult(null);
    }

    public Task<DocumentSnapshot> get() {
        Map<String, Object> data = null;
        synchronized(firestore.collections) {
            LinkedHashMap<String, Map<String, Object>> documents = firestore.collections.get(parent.getPath());
            if(documents != null && documents.containsKey(id)) {
                data = new LinkedHashMap<>(documents.get(id));
            }
        }
        return Tasks.forResult(new DocumentSnapshot(id, data));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> toMap(Object data) {
        Map<String, Object> map = new LinkedHashMap<>();
        if(data instanceof Map) {
            for(Map.Entry<?, ?> entry : ((Map<?, ?>) data).entrySet()) {
                map.put(String.valueOf(entry.getKey()), entry.getValue());
            }
            return map;
        }
        // Only public instance fields are read here, and nested values are stored as given; the
        // Firestore SDK's mapper also reads public getters and converts nested objects.
        for(Field field : data.getClass().getFields()) {
            if(Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            try {
                map.put(field.getName(), field.get(data));
            } catch(IllegalAccessException e) {
                throw new IllegalArgumentException("Cannot read field " + field.getName(), e);
            }
        }
        return map;
    }
}
