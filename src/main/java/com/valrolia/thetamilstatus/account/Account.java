/*
 * Stores the signed-in user's profile and a token in the private SharedPreferences file "account".
 * addUser copies six fields from a server JSON reply, the update methods overwrite single keys,
 * and the getters read them back with null as the default. Two flags track where the current token
 * has been sent: updateToken clears both, and updateTokenRds sets the second.
 */
package com.valrolia.thetamilstatus.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Account {
    Context context;
    SharedPreferences preferences;

    public Account(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("account", Context.MODE_PRIVATE);
    }

    /**
     * Every getString throws JSONException when its key is absent, so a reply missing any of the
     * six fields leaves the stored account unchanged because commit is never reached; the error is
     * logged and rethrown to the caller.
     */
    public void addUser(JSONObject result) throws JSONException {
        try {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("id", result.getString("id"));
            editor.putString("mobile", result.getString("mobile"));
            editor.putString("name", result.getString("name"));
            editor.putString("password", result.getString("password"));
            editor.putString("timestamp", result.getString("timestamp"));
            editor.putString("username", result.getString("username"));
            editor.commit();
        } catch (Exception e) {
            Log.e("Adding Account", e.toString());
            throw e;
        }
    }

    public String getToken() {
        return preferences.getString("token", null);
    }

    public boolean getTokenUpdated() {
        // Defaults to true, so an install that has never stored a token reads as up to date until
        // updateToken writes false.
        return preferences.getBoolean("tokenupdate", true);
    }

    public boolean isTokenUpdatedRds() {
        return preferences.getBoolean("tokenupdaterds", false);
    }

    public void updateTokenRds() {
        preferences.edit().putBoolean("tokenupdaterds", true).commit();
    }

    /**
     * Keeps a new token, marked as sent nowhere yet, so it goes to the database and url_addtoken again.
     */
    public void updateToken(String token) {
        preferences.edit().putString("token", token)
                .putBoolean("tokenupdate", false).putBoolean("tokenupdaterds", false).commit();
    }

    public void updateName(String name) {
        preferences.edit().putString("name", name).commit();
    }

    public void updateUserName(String name) {
        preferences.edit().putString("username", name).commit();
    }

    public String getMobile() {
        return preferences.getString("mobile", null);
    }

    public String getName() {
        String name = preferences.getString("name", null);
        // The literal text "null", which getString yields for a JSON null stored by addUser, is
        // reported as no name.
        if ("null".equalsIgnoreCase(name)) name = null;
        return name;
    }

    public String getUserName() {
        String name = preferences.getString("username", null);
        if ("null".equalsIgnoreCase(name)) name = null;
        return name;
    }

    public String getMail() {
        return preferences.getString("mail", null);
    }

    public String getId() {
        return preferences.getString("id", null);
    }

    public String getOTP() {
        return preferences.getString("password", null);
    }

    public String getCreatedOn() {
        return preferences.getString("timestamp", null);
    }
}
