// Stand-in for Firebase Realtime Database's reference to a place in the tree (see FirebaseDatabase).
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Arrays;

public class DatabaseReference {
    private final FirebaseDatabase database;
    private final String[] path;

    DatabaseReference(FirebaseDatabase database, String[] path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String key) {
        String[] childPath = Arrays.copyOf(path, path.length + 1);
        childPath[path.length] = key;
        return new DatabaseReference(database, childPath);
    }

    /**
     * Firebase writes in the background and completes the task only once the value is saved, but
     * this stub writes the file before returning and hands back a task that is already finished.
     */
    public Task<Void> setValue(Object value) {
        try {
            synchronized (database) {
                JSONObject root = database.read(), node = root;
                for (int i = 0; i < path.length - 1; i++) {
                    if (node.optJSONObject(path[i]) == null) node.put(path[i], new JSONObject());
                    node = node.getJSONObject(path[i]);
                }
                if (value == null) node.remove(path[path.length - 1]);
                else node.put(path[path.length - 1], value);
                database.write(root);
            }
            return Tasks.forResult(null);
        } catch (IOException | JSONException e) {
            return Tasks.forException(e);
        }
    }

    /** Hands the value found here (null when there is none) to the listener once, on the main thread. */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        Handler main = new Handler(Looper.getMainLooper());
        try {
            Object value;
            synchronized (database) {
                value = database.read();
            }
            for (String key : path) {
                value = value instanceof JSONObject ? ((JSONObject) value).opt(key) : null;
            }
            // A place with children is handed over as a JSONObject here, whereas Firebase's
            // getValue gives a Map for it.
            DataSnapshot snapshot = new DataSnapshot(value);
            main.post(() -> listener.onDataChange(snapshot));
        } catch (IOException | JSONException e) {
            main.post(() -> listener.onCancelled(new DatabaseError()));
        }
    }
}
