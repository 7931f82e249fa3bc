/*
 * Stores analytics in two SQLite tables: HEADERS rows hold device, location and SDK context, and
 * EVENTS rows point at a header through headerId. A caller walks the header rows from getHeaders
 * and turns each one into a JSON packet with getAnalyticsPacket. After posting a packet, the
 * caller passes the number of events it sent to deleteEventsAndHeader, which removes those events
 * and, when nothing newer remains, the header too. One shared helper instance serves every caller,
 * and the static context used for preferences is replaced on each getInstance call.
 */
package com.zensadex.velbevo.DB;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zensadex.velbevo.utils.MSConstants;
import com.zensadex.velbevo.utils.MSSharedPreference;
import com.zensadex.velbevo.utils.SerializableInterface;

import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsDB extends SQLiteOpenHelper {

    public static final String AUTO_INCREMENT = "AUTOINCREMENT";
    public static final String CREATE_TABLE = "CREATE TABLE";
    public static final String DROP_TABLE = "DROP TABLE";
    public static final String FOREIGN_KEY = "FOREIGN KEY";
    public static final String INTEGER = "INTEGER";
    public static final String NOT_NULL = "NOT NULL";
    public static final String NUMBER = "NUMBER";
    public static final String PRIMARY_KEY = "PRIMARY KEY";
    public static final String REAL = "REAL";
    public static final String UNIQUE = "UNIQUE";
    public static final String TEXT = "TEXT";
    public static final String TABLE_HEADERS = "HEADERS";
    public static final String TABLE_EVENTS = "EVENTS";

    private static final String HEADER_ID = "id";
    private static final String HEADER_DEVICEINFO = "deviceInfo";
    private static final String HEADER_LATITUDE = "latitude";
    private static final String HEADER_LONGITUDE = "longitude";
    private static final String HEADER_OSVERSION = "osVersion";
    private static final String HEADER_USERID = "userId";
    private static final String HEADER_VENDORID = "vendorId";
    private static final String HEADER_SDK = "sdk";
    private static final String HEADER_QOS = "qos";
    private static final String HEADER_FLOOR = "floor";
    private static final String HEADER_LOCACCURACY = "locAccuracy";
    private static final String HEADER_ORGANIZATION = "organization";
    private static final String HEADER_EVENTLOGVERSION = "eventLogVersion";
    private static final String HEADER_CREATED = "created";

    private static final String EVENT_ID = "id";
    private static final String EVENT_BEACON_KEY = "beaconKey";
    private static final String EVENT_BEACON_ID = "beaconId";
    private static final String EVENT_INFO = "eventInfo";
    private static final String EVENT_TYPE = "eventType";
    private static final String EVENT_TIME = "time";
    private static final String EVENT_HEADER_ID = "headerId";
    private static final String EVENT_ORGANIZATION = "organization";
    private static final String EVENT_REGION_SESSION_ID = "regionSessionId";
    private static final String EVENT_SESSION_ID = "sessionId";
    private static String DATABASE_NAME = "ANALYTICS";
    /**
     * Shared by every caller; created on the first getInstance call and never replaced.
     */
    private static AnalyticsDB mInstance;
    /**
     * Overwritten on every getInstance call, so getAnalyticsPacket reads preferences and the
     * package name through whichever context was passed last.
     */
    private static Context mContext;
    /**
     * Raising this number makes onUpgrade drop both tables, so every stored header and event is
     * lost.
     */
    private static final int DATABASE_VERSION = 2;

    /**
     * There is no foreign key, so headerId is only a plain column and a header's events are found
     * by matching it. eventInfo is read back with getBlob and deserialized into a map.
     */
    private static final String CREATE_TABLE_EVENTS = CREATE_TABLE + " " + TABLE_EVENTS
            + "(" + EVENT_ID + " " + INTEGER + " " + PRIMARY_KEY + " " + AUTO_INCREMENT + " " + NOT_NULL
            + "," + EVENT_BEACON_KEY + " " + TEXT
            + "," + EVENT_BEACON_ID + " " + INTEGER
            + "," + EVENT_INFO + " " + TEXT
            + "," + EVENT_TYPE + " " + TEXT
            + "," + EVENT_TIME + " " + INTEGER
            + "," + EVENT_HEADER_ID + " " + INTEGER
            + "," + EVENT_ORGANIZATION + " " + INTEGER
            + "," + EVENT_REGION_SESSION_ID + " " + TEXT
            + "," + EVENT_SESSION_ID + " " + TEXT + ")";

    /**
     * created holds epoch milliseconds and is compared with the current time in
     * checkIfHeaderIsOld.
     */
    private static final String CREATE_TABLE_HEADERS = CREATE_TABLE + " " + TABLE_HEADERS + " ("
            + HEADER_ID + " " + INTEGER + " " + PRIMARY_KEY + " " + AUTO_INCREMENT + " " + NOT_NULL
            + "," + HEADER_LOCACCURACY + " " + REAL
            + "," + HEADER_DEVICEINFO + " " + TEXT
            + "," + HEADER_LATITUDE + " " + REAL
            + "," + HEADER_LONGITUDE + " " + REAL
            + "," + HEADER_QOS + " " + TEXT
            + "," + HEADER_SDK + " " + TEXT
            + "," + HEADER_USERID + " " + TEXT
            + "," + HEADER_VENDORID + " " + TEXT
            + "," + HEADER_FLOOR + " " + INTEGER
            + "," + HEADER_OSVERSION + " " + INTEGER
            + "," + HEADER_ORGANIZATION + " " + INTEGER
            + "," + HEADER_EVENTLOGVERSION + " " + REAL
            + "," + HEADER_CREATED + " " + INTEGER + ")";

    /**
     * Only the context passed on the first call reaches the constructor; later contexts only
     * replace mContext.
     */
    public static AnalyticsDB getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new AnalyticsDB(context);
        }
        mContext = context;
        return mInstance;
    }

    private AnalyticsDB(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file does not exist yet, or again from onUpgrade after both
        // tables are dropped.
        db.execSQL(CREATE_TABLE_EVENTS);
        db.execSQL(CREATE_TABLE_HEADERS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_EVENTS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_HEADERS);
        // Create tables again
        onCreate(db);
    }

    /**
     * Returns 0 when the header has no events. deleteEventsAndHeader uses this to decide whether
     * every event of a header was posted.
     */
    public long numberOfEventsInHeader(long headerId) {

        SQLiteDatabase db = this.getReadableDatabase();
        long numberOfEvents = 0;

        String selectQuery = "SELECT COUNT(" + EVENT_ID + ") AS ECOUNT FROM  "
                + TABLE_EVENTS + "  WHERE " + EVENT_HEADER_ID + " = " + headerId;
        Cursor c = db.rawQuery(selectQuery, null);

        if (c.moveToFirst()) {
            numberOfEvents = c.getLong(c.getColumnIndex("ECOUNT"));
        }
        c.close();
        db.close();

        return numberOfEvents;
    }

    /**
     * When no header row matches, the creation time stays 0, so the difference is the whole
     * current epoch time and the header counts as old.
     */
    public boolean checkIfHeaderIsOld(long headerId) {

        SQLiteDatabase db = this.getReadableDatabase();
        long header_creation_time = 0;

        String selectQuery = "SELECT * FROM " + TABLE_HEADERS + " WHERE " + HEADER_ID + " = " + headerId;
        Cursor c = db.rawQuery(selectQuery, null);
        if (c.moveToFirst()) {
            header_creation_time = c.getLong(c.getColumnIndex(HEADER_CREATED));
        }

        Date date = new Date();
        long time = date.getTime();
        long timeDiff = time - header_creation_time;
        // The threshold is 300,000 ms. For example, created at 1,000,000 and now 1,300,000 gives a
        // difference of 300,000, which counts as old; one millisecond less does not.
        boolean isHeaderOld = timeDiff >= 5 * 60 * 1000;

        c.close();
        db.close();

        return isHeaderOld;
    }

    /**
     * The given cursor must already be on a header row; its id selects the events, and its columns
     * fill the packet's device fields. Returns null when the header has no events or a JSON error
     * occurs before the events array is stored.
     */
    public JSONObject getAnalyticsPacket(Cursor cursor) {

        JSONObject jData = null;
        JSONArray events;
        JSONObject event;
        SQLiteDatabase db = this.getReadableDatabase();

        String selectQuery = "SELECT * FROM " + TABLE_EVENTS + " WHERE " + EVENT_HEADER_ID
                + " = " + cursor.getLong(cursor.getColumnIndex(HEADER_ID));
        Cursor event_cursor = db.rawQuery(selectQuery, null);

        if (event_cursor == null) {
            return jData;
        }

        events = new JSONArray();
        jData = new JSONObject();
        String email, name;

        // Profile values come from shared preferences rather than from the header row, so every
        // packet carries the profile as it is when the packet is built.
        email = MSSharedPreference.getString(mContext, MSConstants.ANALYTICS_EMAIL, "Unknown");
        String fName = MSSharedPreference.getString(mContext, MSConstants.ANALYTICS_FIRST_NAME, "");
        String lName = MSSharedPreference.getString(mContext, MSConstants.ANALYTICS_LAST_NAME, "");
        int age = MSSharedPreference.getInt(mContext, MSConstants.ANALYTICS_AGE, -1);
        String gender = MSSharedPreference.getString(mContext, MSConstants.ANALYTICS_GENDER, "");

        // First "Ann" with last "Lee" gives "Ann Lee", and last name alone gives "Lee". Neither
        // gives "Unknown". A first name with an empty last name keeps a trailing space.
        if (!fName.equals("")) {
            name = fName + " " + lName;
        } else if (!lName.equals("")) {
            name = lName;
        } else {
            name = "Unknown";
        }

        if (event_cursor.moveToFirst()) {
            try {
                while (!event_cursor.isAfterLast()) {
                    event = new JSONObject();
                    event.put(EVENT_TYPE, event_cursor.getString(event_cursor.getColumnIndex(EVENT_TYPE)));
                    event.put(EVENT_BEACON_KEY, event_cursor.getString(event_cursor.getColumnIndex(EVENT_BEACON_KEY)));
                    event.put(EVENT_TIME, event_cursor.getLong(event_cursor.getColumnIndex(EVENT_TIME)));
                    event.put(EVENT_SESSION_ID, event_cursor.getString(event_cursor.getColumnIndex(EVENT_SESSION_ID)));
                    event.put(EVENT_REGION_SESSION_ID, event_cursor.getString(event_cursor.getColumnIndex(EVENT_REGION_SESSION_ID)));
                    event.put(EVENT_ORGANIZATION, event_cursor.getString(event_cursor.getColumnIndex(EVENT_ORGANIZATION)));
                    // eventInfo is stored as a serialized map of strings, so it is rebuilt here
                    // and copied key by key into a nested JSON object.
                    Map<String, String> info = SerializableInterface.deserialize(event_cursor.getBlob(event_cursor.getColumnIndex(EVENT_INFO)));

                    JSONObject infoJSON = new JSONObject();
                    if(info != null && info.size() > 0) {
                        for (Map.Entry<String, String> entry : info.entrySet()) {
                            // The "rule" value is parsed so that it nests as a JSON object rather
                            // than a string. If parsing fails, the key is left out and the event
                            // is still sent.
                            if (entry.getKey().equals("rule")) {
                                try {
                                    JSONObject rule = new JSONObject(entry.getValue());
                                    infoJSON.put(entry.getKey(), rule);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            } else {
                                infoJSON.put(entry.getKey(), entry.getValue());
                            }
                        }
                    }
                    event.put(EVENT_INFO, infoJSON);
                    events.put(event);
                    event_cursor.moveToNext();
                }

                jData.put("events", events);
                // Header-level fields are read from the caller's cursor only after every event has
                // been added. osVersion is declared INTEGER but is read as a double.
                jData.put("vendorId", cursor.getString(cursor.getColumnIndex(HEADER_VENDORID)));
                jData.put("deviceModel", cursor.getString(cursor.getColumnIndex(HEADER_DEVICEINFO)));
                jData.put("osVersion", cursor.getDouble(cursor.getColumnIndex(HEADER_OSVERSION)));
                jData.put("sdkVersion", cursor.getString(cursor.getColumnIndex(HEADER_SDK)));
                jData.put("name", name);
                jData.put("email", email);
                jData.put("platform", "android");
                jData.put("qos", cursor.getString(cursor.getColumnIndex(HEADER_QOS)));
                jData.put("bundleId", mContext.getApplicationContext().getPackageName());
                jData.put("locationAccuracy", cursor.getDouble(cursor.getColumnIndex(HEADER_LOCACCURACY)));

                JSONObject latlong = new JSONObject();
                latlong.put("lat", cursor.getDouble(cursor.getColumnIndex(HEADER_LATITUDE)));
                latlong.put("lon", cursor.getDouble(cursor.getColumnIndex(HEADER_LONGITUDE)));

                jData.put("location", latlong);

                // -1 and an empty string are the preference defaults, meaning not set, so those
                // keys are omitted instead of sent as placeholders.
                if (age != -1) {
                    jData.put("age", age);
                }
                if (gender.length() != 0) {
                    jData.put("gender", gender);
                }

                jData.put("eventLogVersion", cursor.getDouble(cursor.getColumnIndex(HEADER_EVENTLOGVERSION)));

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The database stays open: the caller's headers cursor still reads from it.
        event_cursor.close();

        // The "events" key is set only after the loop finishes, so no event rows or an exception
        // inside the loop both lead to null.
        if (!jData.has("events")) {
            jData = null;
        }

        return jData;
    }

    /**
     * Hands back an open cursor over all headers. The caller must close it, and the database is
     * left open so the cursor stays readable.
     */
    public Cursor getHeaders() {
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT * FROM " + TABLE_HEADERS;

        return db.rawQuery(selectQuery, null);
    }

    /**
     * Takes the highest id, which is the most recently inserted header because ids are
     * AUTOINCREMENT. The result is narrowed to int.
     */
    public int getLatestHeader() {
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT MAX(" + HEADER_ID + ") AS " + HEADER_ID + " FROM " + TABLE_HEADERS;
        Cursor c = db.rawQuery(selectQuery, null);

        int header = 0;
        if (c.moveToFirst()) {
            header = c.getInt(c.getColumnIndex(HEADER_ID));
        }
        c.close();
        db.close();

        return header;
    }

    /**
     * events_count is the number of events that were in the posted packet. If it still equals the
     * stored count, the header and its events go. Otherwise only the posted events go, and the
     * header stays for the newer ones.
     */
    public void deleteEventsAndHeader(long headerId, long events_count) {

        // Counted before the writable handle is taken, because numberOfEventsInHeader closes the
        // database when it finishes.
        long num_events = numberOfEventsInHeader(headerId);

        SQLiteDatabase db = this.getWritableDatabase();

        String deleteQuery;
        // if all existing events were posted then delete header and all events
        if (num_events == events_count) {
            deleteQuery = HEADER_ID + " = " + headerId;
            db.delete(TABLE_HEADERS, deleteQuery, null);
            deleteQuery = EVENT_HEADER_ID + " = " + headerId;
            db.delete(TABLE_EVENTS, deleteQuery, null);

        } else {
            // otherwise delete only the posted events: this header's oldest events, up to the
            // id of the last one posted
            String selectQuery = "SELECT " + EVENT_ID + " FROM " + TABLE_EVENTS + " WHERE "
                    + EVENT_HEADER_ID + " = ? ORDER BY " + EVENT_ID;
            Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(headerId)});

            // With 3 posted events and 5 stored, position 2 gives the third id, say 12. Ids up to
            // 12 under this header are then deleted and two events remain. If events_count is 0 or
            // larger than the row count, the move fails and nothing is deleted.
            if (c.moveToPosition((int) events_count - 1)) {
                // The packet took the header's events in id order, so with 3 posted the third
                // row's id is the last one posted, whatever the ids of other headers or any gaps.
                long event_id = c.getLong(c.getColumnIndex(EVENT_ID));
                deleteQuery = EVENT_HEADER_ID + " = ? AND " + EVENT_ID + " <= ?";
                db.delete(TABLE_EVENTS, deleteQuery, new String[]{String.valueOf(headerId), String.valueOf(event_id)});
            }
            c.close();
        }
        db.close();
    }

    /**
     * Looks only at EVENTS, so headers without events report false. The database is not closed
     * here.
     */
    public boolean isDatabaseModified() {
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT * FROM " + TABLE_EVENTS;
        boolean hasEvents;
        Cursor c = db.rawQuery(selectQuery, null);
        hasEvents = c.getCount() != 0;
        c.close();

        return hasEvents;
    }
}
