/*
 * Tests sending with SendNotification and receiving with the Messaging service. Sending looks up
 * the receiver's token in the database when none is given, or when the given token fails. It
 * caches the token in the "tokens" preferences and posts through the backend, whose pushed list
 * records what was sent. Receiving stores a new token in the "account" preferences, and shows and
 * stores each message of a known type in NotificationsData.
 */
package com.valrolia.thetamilstatus.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.RemoteMessage;
import com.valrolia.thetamilstatus.AppTest;
import com.valrolia.thetamilstatus.Extra;
import com.valrolia.thetamilstatus.R;
import com.valrolia.thetamilstatus.firebase.Messaging;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sending a push message with SendNotification, and receiving one with firebase.Messaging.
 */
public class PushTest extends AppTest {

    /** User 2's app registered its token with the backend and in the database. */
    @Before
    public void receiverRegistered() throws Exception {
        // Users 1 and 2 are created; only user 2 gets a token.
        Extra.asyncHttp(context.getString(R.string.url_adduser), "mobile=919876543210&otp=1");
        Extra.asyncHttp(context.getString(R.string.url_adduser), "mobile=919800000000&otp=1");
        // The token is registered both with the backend and under tokens/2 in the database, where
        // the sender looks it up.
        Extra.asyncHttp(context.getString(R.string.url_addtoken), "user_id=2&token=token-2");
        FirebaseDatabase.getInstance().getReference().child("tokens").child("2").setValue("token-2");
    }

    private void send(String token, String toId) throws Exception {
        // The payload's type and message become the shown notification's title and text on the
        // receiving side.
        JSONObject data = new JSONObject().put("type", "New Like").put("message", "Received a Like from anu");
        // The token may be null to make the sender look it up; the last argument is the receiver's
        // id.
        new SendNotification(context, token, data, true, toId).execute();
        settle();
    }

    @Test
    public void sendsToTheStoredTokenAndFetchesAMissingOrStaleOne() throws Exception {
        // With no token given, the one in the database is used as "to" and cached under key "2".
        send(null, "2");
        assertEquals(1, backend.pushed.size());
        JSONObject sent = new JSONObject(backend.pushed.get(0));
        assertEquals("token-2", sent.getString("to"));
        assertEquals("Received a Like from anu", sent.getJSONObject("data").getString("message"));
        assertEquals("token-2", context.getSharedPreferences("tokens", 0).getString("2", null));

        send("stale-token", "2"); // failure 1: the token is fetched again and the message sent once more
        assertEquals(2, backend.pushed.size());

        // Removing the database entry leaves a stale token with nothing to replace it.
        FirebaseDatabase.getInstance().getReference().child("tokens").child("2").setValue(null);
        send("stale-token", "2"); // nowhere to send it
        // User 1 never registered a token, so nothing is sent, and the count stays at 2.
        send(null, "1");
        assertEquals(2, backend.pushed.size());
    }

    private Messaging messaging() {
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName());
        // Checks that the manifest binds Messaging to the FCM messaging event in this package.
        assertEquals(Messaging.class.getName(), context.getPackageManager().queryIntentServices(event, 0).get(0).serviceInfo.name);
        // Building through Robolectric runs the service's onCreate before it is used.
        return Robolectric.buildService(Messaging.class).create().get();
    }

    private void receive(Messaging messaging, String type, String message) {
        Map<String, String> data = new HashMap<>();
        // Every NotificationsData key is filled, and "2@fcm" is the message's recipient.
        data.put(NotificationsData.id, "0");
        data.put(NotificationsData.type, type);
        data.put(NotificationsData.message, message);
        data.put(NotificationsData.customerId, "1");
        data.put(NotificationsData.customerName, "Anu");
        data.put(NotificationsData.status, "0");
        data.put(NotificationsData.time, "0");
        messaging.onMessageReceived(new RemoteMessage.Builder("2@fcm").setData(data).build());
    }

    @Test
    public void showsAndStoresAReceivedMessage() throws Exception {
        Messaging messaging = messaging();
        messaging.onNewToken("new-token");
        assertEquals("new-token", context.getSharedPreferences("account", 0).getString("token", null));
        // The default of true makes a missing key fail, so tokenupdate must be stored as false.
        assertFalse(context.getSharedPreferences("account", 0).getBoolean("tokenupdate", true));

        receive(messaging, "New Like", "Received a Like from anu");
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        android.app.Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("New Like", shadowOf(shown).getContentTitle().toString());
        assertEquals("Received a Like from anu", shadowOf(shown).getContentText().toString());

        NotificationsData stored = new NotificationsData(context).open();
        List<Notification> all = stored.getAllNotifications();
        assertEquals(1, all.size());
        assertEquals("Received a Like from anu", all.get(0).getMessage());
        assertEquals("Anu", new JSONObject(all.get(0).getData()).getString(NotificationsData.customerName));
        // The first row of an empty store gets id 1.
        Notification byId = stored.getNotificationById(1);
        assertEquals(all.get(0).getMessage(), byId.getMessage());
        assertEquals(all.get(0).getData(), byId.getData());
        // The customer id "1" from the message is read back as the number 1.
        assertEquals(1, byId.getCustomerId());
        stored.close();
    }

    @Test
    public void countsUnreadByTypeAndOnlyLogsAnUnknownType() {
        Messaging messaging = messaging();
        receive(messaging, "New Like", "one");
        receive(messaging, "New Like", "two");
        receive(messaging, "Unknown", "three");
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).size()); // one id: the newest replaces the shown one
        NotificationsData stored = new NotificationsData(context).open();
        // The message of unknown type is not stored, so both unread rows are the two likes.
        assertEquals(2, stored.getUnreadNotificationCount());
        assertEquals(2, stored.getUnreadNotificationCountByType("New Like"));
        assertEquals(0, stored.getUnreadNotificationCountByType("Unknown"));
        // No third row exists, because the unknown message was only logged.
        assertNull(stored.getNotificationById(3));
        stored.close();
    }
}
