// Stand-in for Firebase Storage (a Google service that can't be had here): each object is a file in one folder on
// this machine, the system property "firebase.storage.dir" or else firebase-storage in the temporary folder.
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {
    private static final FirebaseStorage instance = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return instance;
    }

    public StorageReference getReference() {
        String dir = System.getProperty("firebase.storage.dir",
                new File(System.getProperty("java.io.tmpdir"), "firebase-storage").getPath());
        return new StorageReference(new File(dir));
    }
}
