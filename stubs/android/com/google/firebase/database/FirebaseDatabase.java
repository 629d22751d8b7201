// Stand-in for Firebase Realtime Database (a Google service that can't be had here): one tree for every install on
// this machine, kept as JSON in one file, the system property "firebase.database.file" or else
// firebase-database.json in the temporary folder. DatabaseReference reads it on each read and writes it on each write.
package com.google.firebase.database;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FirebaseDatabase {
    private static final FirebaseDatabase instance = new FirebaseDatabase();

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new String[0]);
    }

    /** The tree: each key maps to a value or to a JSONObject of children. */
    JSONObject read() throws IOException, JSONException {
        File file = file();
        return file.exists() ? new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)) : new JSONObject();
    }

    void write(JSONObject root) throws IOException {
        Files.write(file().toPath(), root.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static File file() {
        return new File(System.getProperty("firebase.database.file",
                new File(System.getProperty("java.io.tmpdir"), "firebase-database.json").getPath()));
    }
}
