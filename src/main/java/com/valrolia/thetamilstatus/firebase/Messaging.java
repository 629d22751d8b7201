/*
 * Handles Firebase Cloud Messaging callbacks: a refreshed token is handed to Account, and a data
 * message is stored as a local notification when its type equals a constant declared on
 * Notification. Matching uses reflection over Notification's public static fields, so adding a
 * constant there widens what is accepted without changing this class.
 */
package com.valrolia.thetamilstatus.firebase;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.valrolia.thetamilstatus.account.Account;
import com.valrolia.thetamilstatus.notifications.Notification;
import com.valrolia.thetamilstatus.notifications.NotificationsData;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

public class Messaging extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        new Account(this).updateToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        Map<String, String> data = message.getData();
        Log.e("Incoming Message", data.get("type") + "");
        checkNotification(data);
    }

    /**
     * Each matching field triggers its own Notification and database write. Any failure, including
     * a message with no type, is caught and only logged.
     */
    private void checkNotification(Map<String, String> data) {
        try {
            String type = data.get("type");
            for (Field field : Notification.class.getFields()) {
                if (!Modifier.isStatic(field.getModifiers()))
                    continue;
                // Static fields take no instance, and + "" turns non-string constants into text
                // for the comparison.
                if (type.equals(field.get(null) + "")) {
                    Log.e("Type Field", field.get(null) + "\t" + type);
                    Notification notification = new Notification(data);
                    // The store is opened, written and closed inside each match, so no handle
                    // outlives the call.
                    NotificationsData notificationsData = new NotificationsData(this).open();
                    notificationsData.createNotification(notification);
                    notificationsData.close();
                }
            }
        } catch (Exception e) {
            Log.e("Field Exception", e.toString());
        }
    }
}
