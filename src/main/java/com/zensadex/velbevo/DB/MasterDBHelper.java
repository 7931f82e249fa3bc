/*
 * Defines the one SQLite file shared by the helpers: onCreate builds the beacon table from
 * BeaconsDB's schema plus six more, and onUpgrade drops all seven and rebuilds them. Any version
 * change therefore discards all cached data. A static counter, shared by every helper instance,
 * tracks open users. The open methods add one, and releaseDatabase removes one and closes the
 * database when the count reaches zero.
 */
package com.zensadex.velbevo.DB;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MasterDBHelper extends SQLiteOpenHelper {
    protected static final String DATABASE_NAME = "FETCHED_LISTS";
    /**
     * Changing this value makes onUpgrade wipe and recreate every table.
     */
    protected static final int DATABASE_VERSION = 5;

    private static MasterDBHelper mInstance;
    /**
     * Static, so BeaconsDB and this class share one count for the same file.
     */
    private static int noOfopenDBInstace = 0;

    static final String PRIMARY_KEY = "PRIMARY KEY";

    public static final String TEXT = "TEXT";
    public static final String REAL = "REAL";
    public static final String INTEGER = "INTEGER";
    public static final String NUMBER = "NUMBER";
    public static final String AUTO_INCREMENT = "AUTO INCREMENT";
    public static final String NOT_NULL = "NOT NULL";

    public static final String UNIQUE = "UNIQUE";
    public static final String FOREIGN_KEY = "FOREIGN KEY";

    public static final String CREATE_TABLE = "CREATE TABLE";
    public static final String DROP_TABLE = "DROP TABLE";

    public static final int PLACES_ENTER = 1;
    public static final int PLACES_EXIT = 2;

    /**
     * A separate instance from BeaconsDB's. On the first call, opening and closing a writable
     * database forces onCreate or onUpgrade to run right away.
     */
    public static MasterDBHelper getmInstance(Context context) {
        if (mInstance == null) {
            mInstance = new MasterDBHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
            mInstance.getWritableDatabase().close();
        }
        return mInstance;
    }

    MasterDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(BeaconsDB.CREATE_TABLE_BEACONS);
        db.execSQL("CREATE TABLE RULES(ID INTEGER PRIMARY KEY,NAME TEXT,ORGANIZATION INTEGER,EVENT INTEGER,STATE TEXT,DWELL_TIME INTEGER,META TEXT,NOTIFICATION INTEGER,WEBHOOK INTEGER,APPLY_RULE TEXT,CUSTOM_ATTRIBUTE_NAMES TEXT,CUSTOM_ATTRIBUTE_OPERANDS TEXT,CUSTOM_ATTRIBUTE_OPERATORS TEXT,CUSTOM_ATTRIBUTE_VALUES TEXT,CUSTOM_ATTRIBUTE_TYPES TEXT, UNIQUE (ID) ON CONFLICT REPLACE )");
        db.execSQL("CREATE TABLE NOTIFICATIONS(ID INTEGER PRIMARY KEY,TITLE TEXT,BODY TEXT,OK_ACTION TEXT,CARD INTEGER,CARD_URL TEXT,MEDIA_URLS TEXT,UNIQUE (ID) ON CONFLICT REPLACE)");
        db.execSQL("CREATE TABLE WEBHOOKS(ID INTEGER PRIMARY KEY,NAME TEXT,ORGANIZATION INTEGER,KEYS TEXT,KEY_VALUES TEXT,URL TEXT, UNIQUE (ID) ON CONFLICT REPLACE )");
        // These link tables have no key, so the same pair can be stored more than once.
        db.execSQL("CREATE TABLE RULE_BEACON(BID INTEGER,RID INTEGER,EVENT INTEGER)");
        db.execSQL("CREATE TABLE RULE_PLACE(PID INTEGER,RID INTEGER,EVENT INTEGER)");
        // deleteAllTables does not empty this table.
        db.execSQL("CREATE TABLE PENDING_WEBHOOKS(ID INTEGER,timestamp TEXT)");

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + BeaconsDB.TABLE_BEACONS);
        db.execSQL("DROP TABLE IF EXISTS RULES");
        db.execSQL("DROP TABLE IF EXISTS NOTIFICATIONS");
        db.execSQL("DROP TABLE IF EXISTS WEBHOOKS");
        db.execSQL("DROP TABLE IF EXISTS RULE_BEACON");
        db.execSQL("DROP TABLE IF EXISTS RULE_PLACE");
        db.execSQL("DROP TABLE IF EXISTS PENDING_WEBHOOKS");
        onCreate(db);
    }

    // counts open users of the database; returns true once the last one has released it.
    // Static like the count, so every helper's threads update it under one lock.
    static synchronized boolean countDbOpen(boolean opened) {
        // For example, two opens raise the count to 2. The first release returns false at 1, and
        // the second returns true at 0.
        boolean isZero = false;
        if (opened) {
            noOfopenDBInstace += 1;
        } else {
            noOfopenDBInstace -= 1;
            if (noOfopenDBInstace == 0)
                isZero = true;
        }
        return isZero;
    }

    /**
     * Gets the database and counts its user in one step, under this helper's lock, so that
     * another user's close cannot come in between.
     */
    synchronized SQLiteDatabase openWritableDatabase() {
        // This lock is per helper instance, while countDbOpen locks on the class, so both the
        // count and the close are serialized.
        SQLiteDatabase db = getWritableDatabase();
        countDbOpen(true);
        return db;
    }

    /**
     * As openWritableDatabase, for reading.
     */
    synchronized SQLiteDatabase openReadableDatabase() {
        SQLiteDatabase db = getReadableDatabase();
        countDbOpen(true);
        return db;
    }

    /**
     * Releases one counted user, and closes the database once the last has released it.
     */
    synchronized void releaseDatabase(SQLiteDatabase db) {
        // Closes the database passed in only when the shared count reaches zero.
        if (countDbOpen(false))
            db.close();
    }

    /**
     * Empties six tables and keeps their schema; PENDING_WEBHOOKS keeps its rows. It uses an
     * uncounted getWritableDatabase and does not close the database.
     */
    public void deleteAllTables() {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(BeaconsDB.DELETE_TABLE);
        db.execSQL("DELETE FROM RULES");
        db.execSQL("DELETE FROM RULE_BEACON");
        db.execSQL("DELETE FROM RULE_PLACE");
        db.execSQL("DELETE FROM NOTIFICATIONS");
        db.execSQL("DELETE FROM WEBHOOKS");
    }

}
