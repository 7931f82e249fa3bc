package com.zensadex.velbevo.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zensadex.velbevo.models.MSNotification;
import com.zensadex.velbevo.scanner.utils.MSLogger;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class manages all the operations with the NOTIFICATIONS table in the database
 */
public class NotificationsDB extends MasterDBHelper {
    //Notification
    protected static final String TABLE_NOTIFICATIONS = "NOTIFICATIONS";
    protected static final String NOTIFICATION_ID = "ID";
    protected static final String NOTIFICATION_TITLE = "TITLE";
    protected static final String NOTIFICATION_BODY = "BODY";
    protected static final String NOTIFICATION_OK_ACTION = "OK_ACTION";
    protected static final String NOTIFICATION_CARD = "CARD";
    protected static final String NOTIFICATION_CARD_URL = "CARD_URL";
    protected static final String NOTIFICATION_MEDIA_URLS = "MEDIA_URLS";
    protected static final String CREATE_TABLE_NOTIFICATIONS = "CREATE TABLE " + TABLE_NOTIFICATIONS + "(" +
            NOTIFICATION_ID + " INTEGER PRIMARY KEY," +
            NOTIFICATION_TITLE + " TEXT," +
            NOTIFICATION_BODY + " TEXT," +
            NOTIFICATION_OK_ACTION + " TEXT," +
            NOTIFICATION_CARD + " INTEGER," +
            NOTIFICATION_CARD_URL + " TEXT," +
            NOTIFICATION_MEDIA_URLS + " TEXT," +
            // Notifications table unique by ID, leads to update in case of same id insert call
            "UNIQUE (" + NOTIFICATION_ID + ") ON CONFLICT REPLACE" +
            ")";
    protected static final String DELETE_TABLE = "DELETE FROM " + TABLE_NOTIFICATIONS;

    // Log tag
    private static final String TAG = NotificationsDB.class.getName();
    /**
     * Created on the first getInstance call and reused afterwards. The constructor is private, so
     * this is the only instance.
     */
    private static NotificationsDB mInstance;

    public static NotificationsDB getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new NotificationsDB(context);
        }
        return mInstance;
    }

    private NotificationsDB(Context context) {
        // Passes the same database name and version as the other helpers in this package. All of
        // them therefore open one database that holds NOTIFICATIONS alongside the other tables.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        super.onCreate(db);
    }

    /**
     * Update or insert a new notification on a background thread.
     * @param notificationJson notification JSON
     */
    void insertNotification(final JSONObject notificationJson) throws JSONException {
        // The database is opened and the reference count raised on the caller's thread, before the
        // background thread starts. This way the pending write is already counted if another
        // caller finishes and decrements first.
        //Increment reference count, together with getting the database
        final SQLiteDatabase db = mInstance.openWritableDatabase();
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                ContentValues values;
                try {
                    values = new ContentValues();
                    values.put(NOTIFICATION_ID, notificationJson.getLong("id"));
                    values.put(NOTIFICATION_TITLE, notificationJson.getString("title"));
                    values.put(NOTIFICATION_BODY, notificationJson.getString("body"));
                    values.put(NOTIFICATION_OK_ACTION, notificationJson.getString("ok_action"));
                    // The CARD column has INTEGER affinity, so numeric text such as "1" is stored
                    // as the integer 1 and read back with getInt.
                    values.put(NOTIFICATION_CARD, notificationJson.getString("markdown_card"));
                    // isNull is true both for a missing key and for a JSON null. In either case
                    // CARD_URL is left out and the row stores NULL there.
                    if (!notificationJson.isNull("markdown_card_data")) {
                        values.put(NOTIFICATION_CARD_URL, notificationJson.getJSONObject("markdown_card_data").getString("url"));
                    }
                    // Unlike the card URL, a missing media URL is stored as an empty string, never
                    // as NULL.
                    String mediaUrls = "";
                    if (!notificationJson.isNull("media_url")) {
                        mediaUrls = notificationJson.getJSONObject("media_url").getString("url");
                    }
                    values.put(NOTIFICATION_MEDIA_URLS, mediaUrls);

                    //if there is a conflict in ID, replace the data in the row
                    db.insertWithOnConflict(TABLE_NOTIFICATIONS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                } catch (JSONException e) {
                    // A missing required key (id, title, body, ok_action or markdown_card) throws
                    // before the insert. The whole notification is then dropped and only a code is
                    // logged.
                    MSLogger.error(String.valueOf(13));
                } finally {
                    //decrement reference count and closing database if it is the last transaction
                    mInstance.releaseDatabase(db);
                }
            }
        });
        t.start();
    }

    /**
     * Fetches a notification from the database by ID
     * @param id Notification ID whose object needs to be fetched
     * @return Notification object
     */
    public MSNotification getNotificationsByID(int id) {
        SQLiteDatabase db = mInstance.openReadableDatabase();
        // ID is the INTEGER PRIMARY KEY, so at most one row matches.
        String selectQuery = "SELECT * FROM " + TABLE_NOTIFICATIONS + " WHERE " + NOTIFICATION_ID + " = " + id;
        Cursor c = db.rawQuery(selectQuery, null);
        // With no matching row the caller gets this empty notification, never null.
        MSNotification notification = new MSNotification();
        if (c.moveToFirst()) {
            notification.setId(c.getInt(c.getColumnIndex(NOTIFICATION_ID)));
            notification.setTitle(c.getString(c.getColumnIndex(NOTIFICATION_TITLE)));
            notification.setBody(c.getString(c.getColumnIndex(NOTIFICATION_BODY)));
            notification.setOk_action(c.getString(c.getColumnIndex(NOTIFICATION_OK_ACTION)));
            notification.setCard(c.getInt(c.getColumnIndex(NOTIFICATION_CARD)));
            notification.setCardUrl(c.getString(c.getColumnIndex(NOTIFICATION_CARD_URL)));
            notification.setMedia_urls(c.getString(c.getColumnIndex(NOTIFICATION_MEDIA_URLS)));
        }
        c.close();
        mInstance.releaseDatabase(db);
        return notification;
    }

    /**
     * Returns all the notification in the DB.
     * @return ArrayList of {@link MSNotification} for all notifications in DB.
     */
    public ArrayList<MSNotification> getAllNotifications(){
        SQLiteDatabase db = mInstance.openReadableDatabase();
        ArrayList<MSNotification> notificationList = new ArrayList<>();
        // Select All Query
        String selectQuery = "SELECT * FROM " + TABLE_NOTIFICATIONS;
        Cursor c = db.rawQuery(selectQuery, null);
        if (c.moveToFirst()) {
            do {
                MSNotification notification = new MSNotification();
                notification.setId(c.getInt(c.getColumnIndex(NOTIFICATION_ID)));
                notification.setTitle(c.getString(c.getColumnIndex(NOTIFICATION_TITLE)));
                notification.setBody(c.getString(c.getColumnIndex(NOTIFICATION_BODY)));
                notification.setOk_action(c.getString(c.getColumnIndex(NOTIFICATION_OK_ACTION)));
                notification.setCard(c.getInt(c.getColumnIndex(NOTIFICATION_CARD)));
                notification.setCardUrl(c.getString(c.getColumnIndex(NOTIFICATION_CARD_URL)));
                notification.setMedia_urls(c.getString(c.getColumnIndex(NOTIFICATION_MEDIA_URLS)));

                notificationList.add(notification);
            } while (c.moveToNext());
        }
        c.close();
        mInstance.releaseDatabase(db);
        return notificationList;
    }

    /**
     * Removes every row but keeps the table. It does not touch the reference count or close the
     * database.
     */
    public void deleteTable() {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(DELETE_TABLE);
    }
}
