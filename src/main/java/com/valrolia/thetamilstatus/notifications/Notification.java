package com.valrolia.thetamilstatus.notifications;

import android.content.Context;
import android.content.Intent;

import com.valrolia.thetamilstatus.MainActivity;

import org.json.JSONObject;

import java.util.Map;

/**
 * One push message as NotificationsData stores it. Messaging matches a message's type against the public static
 * fields here, so each type the app handles is one such constant and no other public static field may exist.
 */
public class Notification {
    public static final String NEW_LIKE = "New Like";

    private long id;
    private String type, message, data, customerName, time;
    private int customerId, status;

    /**
     * From a received message's data; the whole map is kept as JSON in data.
     */
    public Notification(Map<String, String> map) {
        this(0, map.get(NotificationsData.type), map.get(NotificationsData.message), new JSONObject(map).toString(),
                parseInt(map.get(NotificationsData.customerId)), map.get(NotificationsData.customerName),
                parseInt(map.get(NotificationsData.status)), map.get(NotificationsData.time));
    }

    public Notification(long id, String type, String message, String data, int customerId, String customerName, int status, String time) {
        this.id = id;
        this.type = type;
        this.message = message;
        this.data = data;
        this.customerId = customerId;
        this.customerName = customerName;
        this.status = status;
        this.time = time;
    }

    private static int parseInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * What a tap on the shown notification opens.
     */
    public Intent getIntent(Context context) {
        return new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    public String getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }

    public String getData() {
        return data;
    }

    public int getCustomerId() {
        return customerId;
    }

    public String getCustomerName() {
        return customerName;
    }

    public int getStatus() {
        return status;
    }
}
