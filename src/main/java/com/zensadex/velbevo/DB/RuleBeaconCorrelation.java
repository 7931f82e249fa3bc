package com.zensadex.velbevo.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zensadex.velbevo.models.MSRule;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Maps beacons to rules through RULE_BEACON and resolves the rule IDs against the RULES table in
 * the same database.
 */
public class RuleBeaconCorrelation extends MasterDBHelper {
    // Log tag
    private static final String TAG = RuleBeaconCorrelation.class.getName();

    // Rule-Beacon Correlation Table
    static final String TABLE_RULE_BEACON = "RULE_BEACON";
    private static final String RULE_ID = "RID";
    private static final String BEACON_ID = "BID";
    private static final String EVENT_TYPE = "EVENT";
    /**
     * There is no key or unique constraint, so CONFLICT_REPLACE in the inserts never replaces
     * anything and each call appends a row. The readers use DISTINCT to collapse repeated pairs.
     */
    static final String CREATE_TABLE_RULE_BEACONS = "CREATE TABLE " + TABLE_RULE_BEACON + "(" +
            BEACON_ID + " INTEGER," +
            RULE_ID + " INTEGER," +
            EVENT_TYPE + " INTEGER" +
            ")";
    static final String DELETE_TABLE = "DELETE FROM " + TABLE_RULE_BEACON;
    /**
     * Left open on purpose: the beacon ID is appended after the trailing "= ".
     */
    private static final String FETCH_RULE_QUERY = "SELECT DISTINCT " + RULE_ID + " FROM " +
            TABLE_RULE_BEACON + " WHERE " + BEACON_ID + " = ";

    private static RuleBeaconCorrelation mInstance;

    public static RuleBeaconCorrelation getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new RuleBeaconCorrelation(context);
        }
        return mInstance;
    }

    private RuleBeaconCorrelation(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        super.onCreate(db);
    }

    /**
     * Add a correlation between a rule and beacon to the DB.
     * @param beaconID Beacon ID which needs to be correlated for the rule ID
     * @param ruleId Rule ID which needs to be correlated for the beacon ID
     * @param event Event for which the rule is fired
     */
    void insertInRuleBeacon(int beaconID, int ruleId, int event) throws JSONException {
        //Increment reference count
        SQLiteDatabase db = mInstance.openWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(BEACON_ID, beaconID);
        values.put(RULE_ID, ruleId);
        values.put(EVENT_TYPE, event);

        //replace the row on conflict
        db.insertWithOnConflict(TABLE_RULE_BEACON, null, values, SQLiteDatabase.CONFLICT_REPLACE);

        //decrement reference count and closing database if it is the last transaction
        mInstance.releaseDatabase(db);
    }

    /**
     * Writes one row per element of taggedBeacons, each read as a beacon ID, all with the same
     * rule and event. An empty array writes nothing.
     */
    void insertInRuleBeaconByTags(JSONArray taggedBeacons, int ruleId, int event) throws JSONException {
        //Increment reference count
        SQLiteDatabase db = mInstance.openWritableDatabase();
        // Reused for every element. Each put overwrites the previous value of the same column, so
        // nothing carries over between rows.
        ContentValues values = new ContentValues();
        for (int i = 0; i < taggedBeacons.length(); i++) {
            values.put(BEACON_ID, taggedBeacons.getInt(i));
            values.put(RULE_ID, ruleId);
            values.put(EVENT_TYPE, event);

            //replace the row on conflict
            db.insertWithOnConflict(TABLE_RULE_BEACON, null, values, SQLiteDatabase.CONFLICT_REPLACE);

        }
        //decrement reference count and closing database if it is the last transaction
        mInstance.releaseDatabase(db);
    }

    /**
     * Returns all rules for a particular beaconID from the correlation table
     * @param beaconID Beacon ID for which the rules need to be retrieved
     * @param event Event for which the rule is fired
     * @return List of all {@link MSRule} for the passed beacon ID
     */
    public ArrayList<MSRule> getRulesByBeaconID(int beaconID, int event) {
        //Increment reference count
        SQLiteDatabase db = mInstance.openReadableDatabase();
        ArrayList<MSRule> rules = new ArrayList<MSRule>();
        String fetchQuery = FETCH_RULE_QUERY + beaconID;
        Cursor rulecursor = db.rawQuery(fetchQuery, null);
        if (rulecursor.moveToFirst()) {
            do {
                int ruleID = rulecursor.getInt(rulecursor.getColumnIndex(RULE_ID));
                // The event filter applies to the EVENT column in RULES, not to the EVENT stored
                // in RULE_BEACON. A correlated rule with a different event is left out.
                String fetchRules = "SELECT * FROM RULES WHERE ID = " + ruleID + " AND "
                        + "EVENT" + " = " + event;

                Cursor c = db.rawQuery(fetchRules, null);
                // Only added when the RULES lookup finds a row.
                if (c.moveToFirst()) {
                    rules.add(RuleDB.readRule(c));
                }
                c.close();
            } while (rulecursor.moveToNext());
        }
        rulecursor.close();
        //decrement reference count and closing database if it is the last transaction
        mInstance.releaseDatabase(db);
        return rules;
    }

    /**
     * Returns all unique ruleIDs that are correlated to the passed beacon
     * @param beaconID Beacon ID for which the rules need to be retrieved
     * @return List of rule IDs for the passed beacon ID
     */
    public ArrayList<Integer> getRulesByBeacon(int beaconID) {
        // Ignores the event and returns each correlated rule ID once.
        //Increment reference count
        SQLiteDatabase db = mInstance.openReadableDatabase();
        ArrayList<Integer> rules = new ArrayList<>();
        String fetchQuery = "SELECT DISTINCT " + RULE_ID + " FROM " +
                TABLE_RULE_BEACON + " WHERE " + BEACON_ID + " = " + beaconID;
        Cursor cursor = db.rawQuery(fetchQuery, null);
        if (cursor.moveToFirst()) {
            do {
                rules.add(cursor.getInt(cursor.getColumnIndex(RULE_ID)));
            } while (cursor.moveToNext());
        }
        cursor.close();
        //decrement reference count and closing database if it is the last transaction
        mInstance.releaseDatabase(db);
        return rules;
    }

    /**
     * Returns all unique beaconIDs that are correlated to the passed ruleID
     * @param ruleId RuleID for which the beacons need to be retrieved
     * @return List of BeaconIDs as IntegerArrayList for the passed rule ID
     */
    public ArrayList<Integer> getBeaconsByRule(int ruleId) {
        // Returns each beacon ID once, whatever event it was correlated for.
        //Increment reference count
        SQLiteDatabase db = mInstance.openReadableDatabase();
        ArrayList<Integer> beacons = new ArrayList<>();
        String fetchQuery = "SELECT DISTINCT " + BEACON_ID + " FROM " +
                TABLE_RULE_BEACON + " WHERE " + RULE_ID + " = " + ruleId;
        Cursor cursor = db.rawQuery(fetchQuery, null);
        if (cursor.moveToFirst()) {
            do {
                beacons.add(cursor.getInt(cursor.getColumnIndex(BEACON_ID)));
            } while (cursor.moveToNext());
        }
        cursor.close();
        //decrement reference count and closing database if it is the last transaction
        mInstance.releaseDatabase(db);
        return beacons;
    }

    /**
     * Empties the correlation table without touching the reference count or closing the database.
     */
    public void deleteTable() {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(DELETE_TABLE);
    }
}
