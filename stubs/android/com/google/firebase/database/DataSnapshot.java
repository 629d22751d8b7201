// Stand-in for Firebase Realtime Database's snapshot of one place in the tree (see FirebaseDatabase).
package com.google.firebase.database;

public class DataSnapshot {
    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
