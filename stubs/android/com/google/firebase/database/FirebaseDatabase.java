// Stand-in for Firebase Realtime Database (a Google service that can't be had here): one in-memory tree for the
// process, written and read through DatabaseReference.
package com.google.firebase.database;

import java.util.HashMap;
import java.util.Map;

public class FirebaseDatabase {
    private static final FirebaseDatabase instance = new FirebaseDatabase();
    /** The tree: each key maps to a value or to a Map of children. */
    final Map<String, Object> root = new HashMap<>();

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new String[0]);
    }
}
