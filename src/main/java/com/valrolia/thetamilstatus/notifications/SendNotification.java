/*
 * Sends one data push to a device token through url_push, and when there is no token or the reply
 * reports a failure, fetches the recipient's current token from Firebase Realtime Database, caches
 * it and sends once more. That second send runs with retryOnFailure false and a token that is
 * never null, so a chain makes at most one extra send.
 */
package com.valrolia.thetamilstatus.notifications;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.valrolia.thetamilstatus.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;

public class SendNotification extends AsyncTask<String, String, String> {

    /**
     * Null when the sender had no cached token; then nothing is posted and the task returns "fix".
     */
    String token;
    JSONObject data;
    String toId;
    boolean retryOnFailure;
    Context context;

    public SendNotification(Context context, String token, JSONObject data, boolean retryOnFailure, String toId) {
        this.context = context;
        this.token = token;
        this.data = data;
        this.retryOnFailure = retryOnFailure;
        this.toId = toId;
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            if (token==null) {
                return "fix";
            }
            URL url = new URL(context.getString(R.string.url_push));
            URLConnection conn = url.openConnection();
            conn.setRequestProperty("Content-Type", "application/json");
            // The request carries the key from the apikey resource and a JSON content type, with a
            // body holding to, priority high and the payload under data.
            conn.setRequestProperty("Authorization", "key=" + context.getString(R.string.apikey));
            JSONObject json = new JSONObject();
            json.put("to", token);
            json.put("priority", "high");
            json.put("data", data);
            // Writing to the output stream makes the request a POST.
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(json.toString());
            wr.flush();
            wr.close();
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(
                            conn.getInputStream()));
            String line = null;
            StringBuffer sb = new StringBuffer();
            // Reply lines are joined with no separators.
            while ((line = in.readLine()) != null) {
                sb.append(line);
            }
            in.close();
            return sb.toString();
        } catch (Exception e) {
            // An error comes back as text, which then fails JSON parsing in onPostExecute and is
            // dropped.
            return e.toString();
        }
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        try {
            Log.w("Notification Sent", result);
            // "fix" refreshes the token even when retryOnFailure is false.
            if (result.equalsIgnoreCase("fix")) {
                refreshToken();
                return;
            }
            JSONObject json = new JSONObject(result);
            // Only a failure count of exactly 1 counts; a reply that is not JSON or lacks the
            // field throws and is ignored.
            boolean isFailure = json.getInt("failure") == 1;
            if (isFailure && retryOnFailure) {
                refreshToken();
            }
        } catch (Exception e) {
        }
    }

    private void refreshToken() {
        // Reads tokens/<toId> once, with no lasting listener.
        FirebaseDatabase.getInstance().getReference().child("tokens").child(toId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // When no token is stored, nothing is sent.
                if (dataSnapshot.getValue() == null) {
                    return;
                }
                String token = dataSnapshot.getValue().toString();
                if (token == null) {
                    return;
                }
                // Caches the token under toId in the same tokens preferences that HomeAdapter
                // reads, then resends with retryOnFailure false.
                context.getSharedPreferences("tokens", Context.MODE_PRIVATE).edit().putString(toId, token).commit();
                new SendNotification(context, token, data, false, toId).execute();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }
}
