/*
 * Posts Android system notifications, records each one in a local SQLite table and reads those
 * records back. A caller constructs it with a Context and must call open() before any other
 * method, because the insert and query methods use the database handle that open() sets. close()
 * releases it through the nested SQLiteOpenHelper. createNotification shows a notification on a
 * channel named after its type and then inserts a row. The read methods turn rows back into
 * Notification objects or count rows whose status is still 0.
 */
package com.valrolia.thetamilstatus.notifications;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import com.valrolia.thetamilstatus.Extra;
import com.valrolia.thetamilstatus.R;

import java.util.ArrayList;

/**
 * The Class NotificationsData.
 */
public class NotificationsData {

    /**
     * Column names shared by the table definition in DBHelper.onCreate, the insert and every
     * query; they are public static and mutable, so changing one alters every SQL string built
     * afterwards.
     */
    public static String customerId = "cid";
    public static String customerName = "cname";
    public static String type = "type";
    public static String message = "message";
    public static String data = "data";
    public static String id = "_id";
    public static String status = "status";
    public static String time = "time";
    public Context context;
    /**
     * The database.
     */
    private SQLiteDatabase database;

    /**
     * The db helper.
     */
    private DBHelper dbHelper;

    /**
     * The table.
     */
    private String table = "notifications";

    /**
     * The DB name.
     */
    private String DBName = "statusnotifications";

    /**
     * The DB version.
     */
    private int DBVersion = 2;

    /**
     * Instantiates a new notifications data.
     *
     * @param context the context
     */
    public NotificationsData(Context context) {
        // Only stores the context; no database work happens until open().
        this.context = context;
    }

    /**
     * Open the database.
     *
     * @return the notifications data
     */
    public NotificationsData open() {
        dbHelper = new DBHelper(context);
        // On first use this creates the table through DBHelper.onCreate; when the stored version
        // differs from DBVersion, the table is dropped and rebuilt.
        database = dbHelper.getWritableDatabase();
        return this;
    }

    /**
     * Checks if is open.
     *
     * @return true, if is open
     */
    public boolean isOpen() {
        // Throws if open() was never called, since database is still null then.
        return database.isOpen();
    }

    /**
     * Close.
     */
    public void close() {
        dbHelper.close();
    }

    /**
	 * Show a notification and store it as an entry.
	 *
     * @param parNotification the notification to create.
	 */
    public long createNotification(
            Notification parNotification) {

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O. The channel id and name both equal the type string,
        // so each distinct type gets its own channel, and calling this again for an existing id
        // does not make a duplicate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            @SuppressLint("WrongConstant") NotificationChannel mChannel = new NotificationChannel(parNotification.getType(), parNotification.getType(), NotificationManager.IMPORTANCE_HIGH);
            mChannel.setDescription(parNotification.getType());
            notificationManager.createNotificationChannel(mChannel);
        }
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The request code is the current time cast to int, so successive notifications usually
        // get separate PendingIntents rather than sharing one.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), parNotification.getIntent(context), 0);
        android.app.Notification.Builder notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification = new android.app.Notification.Builder(context, parNotification.getType());
        } else {
            //noinspection deprecation
            notification = new android.app.Notification.Builder(context);
        }
        notification.setContentTitle(parNotification.getType());
        // Priority only matters before Android O; from O on, the channel's IMPORTANCE_HIGH
        // decides.
        notification.setPriority(android.app.Notification.PRIORITY_MAX);
        notification.setContentText(parNotification.getMessage());
        notification.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));
        notification.setSmallIcon(R.drawable.ic_launcher);
        notification.setContentIntent(pendingIntent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            notification.setGroup("com.vaigaiclaas.notifications");
        }
        // The Notification returned by this build() is discarded; the one actually posted is built
        // on the next line.
        notification.setSound(soundUri, AudioManager.STREAM_NOTIFICATION).build();
        android.app.Notification android_notification = notification.build();
        // Auto-cancel removes the notification from the shade once the user taps it.
        android_notification.flags |= android.app.Notification.FLAG_AUTO_CANCEL;
        // Every notification is posted under the same id from Extra, so a new one replaces any
        // that is still shown instead of stacking.
        notificationManager.notify(Extra.Val.Mes_Not.getValue(), android_notification);

        // _id and time are left out, so SQLite assigns the row id and fills time with its default
        // of current Unix seconds.
        ContentValues initialValues = new ContentValues();
        initialValues.put(customerId, parNotification.getCustomerId());
        initialValues.put(customerName, parNotification.getCustomerName());
        initialValues.put(type, parNotification.getType());
        initialValues.put(message, parNotification.getMessage());
        initialValues.put(status, parNotification.getStatus());
        // Null or empty data is stored as an empty string, so rows written here never hold NULL in
        // this column.
        if (parNotification.getData() != null && !parNotification.getData().isEmpty()) {
            initialValues.put(data, parNotification.getData());
        } else {
            initialValues.put(data, "");
        }
        // Returns the new row id, or -1 if the insert fails; that id is what getNotificationById
        // expects.
        return database.insert(table, null, initialValues);
    }

    /**
     * Gets the notification by id.
     *
     * @param notificationId the notification id
     * @return the notification by id
     */
    public Notification getNotificationById(long notificationId) {

        // The long id is concatenated straight into the SQL, so the query has no bound parameters.
        String selectQuery = "select * from " + table + " where " + id + " = " + notificationId;

        Cursor cursor = database.rawQuery(selectQuery, null);

        cursor.moveToFirst();

        // The body returns on its first pass, so at most one row is read, and its id is taken from
        // the argument rather than the column; an empty result skips the loop and null is
        // returned.
        while (!cursor.isAfterLast()) {
            Notification notification = new Notification(notificationId, cursor.getString(cursor.getColumnIndex(type)), cursor.getString(cursor.getColumnIndex(message)), cursor.getString(cursor.getColumnIndex(data)), cursor.getInt(cursor.getColumnIndex(customerId)), cursor.getString(cursor.getColumnIndex(customerName)), cursor.getInt(cursor.getColumnIndex(status)), cursor.getString(cursor.getColumnIndex(time)));
            cursor.close();
            return notification;
        }
        cursor.close();
        return null;
    }

    /**
	 * Read all notifications.
	 *
     * @return All the Data from the table stored in the ArrayList
	 */
    public ArrayList<Notification> getAllNotifications() {

        ArrayList<Notification> notifications = new ArrayList<Notification>();

        // time holds Unix seconds, so DESC lists the newest notifications first.
        String selectQuery = "SELECT  * FROM " + table + " ORDER BY " + time + " DESC";

        Cursor cursor = database.rawQuery(selectQuery, null);

        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            Notification parData = new Notification(cursor.getLong(cursor.getColumnIndex(id)), cursor.getString(cursor.getColumnIndex(type)), cursor.getString(cursor.getColumnIndex(message)), cursor.getString(cursor.getColumnIndex(data)), cursor.getInt(cursor.getColumnIndex(customerId)), cursor.getString(cursor.getColumnIndex(customerName)), cursor.getInt(cursor.getColumnIndex(status)), cursor.getString(cursor.getColumnIndex(time)));
            notifications.add(parData);
            cursor.moveToNext();
        }
        cursor.close();
        return notifications;
    }

    public int getUnreadNotificationCount() {
        int count = 0;
        // Status 0 means unread and is the column default from onCreate. count(*) always returns
        // exactly one row, so the loop only reads that single value.
        String selectQuery = "SELECT count(*) FROM " + table + " WHERE " + status + " = 0";

        Cursor cursor = database.rawQuery(selectQuery, null);

        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            count = cursor.getInt(0);
            break;
        }
        cursor.close();
        return count;
    }

    public int getUnreadNotificationCountByType(final String notificationType) {
        int count = 0;

        // The type is bound as a LIKE pattern, so % or _ in it act as wildcards; without them it
        // matches the whole type, except that SQLite LIKE ignores ASCII case.
        String selectQuery = "SELECT count(*) FROM " + table + " WHERE " + status + " = 0 and " + type + " LIKE ?";
        Cursor cursor = database.rawQuery(selectQuery, new String[]{notificationType});
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            count = cursor.getInt(0);
            break;
        }
        cursor.close();
        return count;
    }

    /**
     * The Class DBHelper.
     */
    public class DBHelper extends SQLiteOpenHelper {

        /**
         * The context.
         */
        Context context;

        /**
         * Instantiates a new data base helper.
         *
         * @param context the context
         */
        public DBHelper(Context context) {
            // DBVersion passed here is compared with the stored version on open to decide whether
            // onUpgrade or onDowngrade runs.
            super(context, DBName, null, DBVersion);
            this.context = context;
        }

        /*
         * (non-Javadoc)
         *
         * @see
         * android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.
         * sqlite.SQLiteDatabase)
         */
        @Override
        public void onCreate(SQLiteDatabase database) {
            // _id as INTEGER PRIMARY KEY is the row id that insert returns; time defaults to Unix
            // seconds at insert; status defaults to 0, which both count methods treat as unread.
            String CREATE_NOTIFICATION_TABLE = "" + "CREATE TABLE " + table + " (" + id + " INTEGER PRIMARY KEY, " + customerId + " TEXT, " + customerName + " TEXT, " + type + " TEXT, " + message + " TEXT, " + data + " TEXT, " + time + " TIMESTAMP DEFAULT (strftime('%s', 'now')), " + status + " INTEGER DEFAULT 0);";

            database.execSQL(CREATE_NOTIFICATION_TABLE);
        }

        /*
         * (non-Javadoc)
         *
         * @see
         * android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database
         * .sqlite.SQLiteDatabase, int, int)
         */
        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            // Any version increase discards every stored notification and recreates an empty
            // table.
            database.execSQL("DROP TABLE IF EXISTS " + table);
            onCreate(database);
        }

        /*
         * (non-Javadoc)
         *
         * @see android.database.sqlite.SQLiteOpenHelper#onDowngrade(android.
         * database.sqlite.SQLiteDatabase, int, int)
         */
        @Override
        public void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            // Overridden so that moving to a lower DBVersion wipes and recreates the table instead
            // of the helper's default of throwing.
            database.execSQL("DROP TABLE IF EXISTS " + table);
            onCreate(database);
        }
    }
}
