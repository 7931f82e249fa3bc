/*
 * Keeps a RULE_PLACE link table of (place id, rule id, event) rows and turns those links back into
 * MSRule objects. Inserts fan one rule and event out over a JSON array of place ids. Reads either
 * resolve a beacon to its place through BEACONS and then match that place and event to rule ids,
 * or take every distinct rule id; each id is then loaded from RULES with RuleDB.readRule. All
 * access goes through the one shared instance, and each open is paired with a release.
 */
package com.zensadex.velbevo.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zensadex.velbevo.models.MSRule;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class RulePlaceCorrelation extends MasterDBHelper{

    private static RulePlaceCorrelation mInstance;

    private static final String TAG = RulePlaceCorrelation.class.getName();

    //Table names
    protected static final String TABLE_RULE_PLACE = "RULE_PLACE";
    protected static final String CREATE_TABLE_RULE_PLACE = "CREATE TABLE RULE_PLACE(PID INTEGER,RID INTEGER,EVENT INTEGER)";
    protected static final String DELETE_TABLE = "DELETE FROM RULE_PLACE";


    //Table columns
    private static final String PLACE_ID = "PID";
    private static final String RULE_ID = "RID";
    private static final String EVENT_TYPE = "EVENT";

    /**
     * Lazily creates the single instance on the first call; later calls return that same instance
     * whatever context they pass.
     */
    public static RulePlaceCorrelation getInstance(Context ctx) {
        if (mInstance == null) {
            mInstance = new RulePlaceCorrelation(ctx);
        }
        return mInstance;
    }

    private RulePlaceCorrelation(Context ctx) {
        super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        super.onCreate(db);
    }

    public void insertInRulePlace(JSONArray place, int rule, int event) throws JSONException {
        // The counted open is paired with the release at the end, and db is closed only when
        // that release is the last.
        SQLiteDatabase db = mInstance.openWritableDatabase();
        ContentValues cv = new ContentValues();

        // Every element must be an integer place id or getInt throws JSONException, and an empty
        // array inserts nothing. The one ContentValues can be reused because each pass overwrites
        // all three columns.
        for(int i=0;i<place.length();i++) {
            cv.put(PLACE_ID, place.getInt(i));
            cv.put(RULE_ID, rule);
            cv.put(EVENT_TYPE, event);

            db.insertWithOnConflict(TABLE_RULE_PLACE, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        }
        mInstance.releaseDatabase(db);
    }

    public ArrayList<MSRule> getPlacesRuleByBeaconID(int beacon, int event) {
        SQLiteDatabase db = mInstance.openReadableDatabase();
        ArrayList<MSRule> ruleArrayList = new ArrayList<MSRule>();

        String placeQuery = "SELECT PLACE FROM BEACONS WHERE ID = " + beacon;
        Cursor placeCursor = db.rawQuery(placeQuery, null);
        // An unknown beacon leaves this cursor empty, so the method returns an empty list; only
        // the first matching BEACONS row supplies the place.
        if (placeCursor.moveToFirst()) {
            int placeID = placeCursor.getInt(placeCursor.getColumnIndex("PLACE"));

            // DISTINCT collapses repeated links: for beacon 7 in place 3 with rows (3,10,1),
            // (3,10,1) and (3,12,1), event 1 yields rule ids 10 and 12 once each.
            String selectQuery = "SELECT DISTINCT " + RULE_ID +
                    " FROM " + TABLE_RULE_PLACE +
                    " WHERE " +
                    PLACE_ID + " = " + placeID + " AND " +
                    EVENT_TYPE + " = " + event;

            Cursor c = db.rawQuery(selectQuery, null);

            if (c.moveToFirst()) {
                do {
                    int ruleId = c.getInt(c.getColumnIndex(RULE_ID));
                    String query = "SELECT * FROM RULES WHERE ID = " + ruleId;

                    Cursor ruleCursor = db.rawQuery(query, null);

                    // A rule id with no RULES row is skipped rather than added as an empty rule.
                    if (ruleCursor.moveToFirst()) {
                        ruleArrayList.add(RuleDB.readRule(ruleCursor));
                    }
                    ruleCursor.close();
                } while (c.moveToNext());
            }
            c.close();
        }

        placeCursor.close();

        mInstance.releaseDatabase(db);

        return ruleArrayList;
    }

    public ArrayList<MSRule> getAllRulesForPlaces() {
        SQLiteDatabase db = mInstance.openReadableDatabase();

        // Gathers each rule linked to any place, whatever its event, once per rule id.
        String selectQuery = "SELECT DISTINCT (" + RULE_ID + ")" +
                " FROM " + TABLE_RULE_PLACE;

        ArrayList<MSRule> ruleArrayList = new ArrayList<MSRule>();

        Cursor c = db.rawQuery(selectQuery, null);

        if (c.moveToFirst()) {
            do {
                int ruleID = c.getInt(c.getColumnIndex(RULE_ID));

                String getRule = "SELECT * FROM RULES WHERE ID = " + ruleID;

                Cursor ruleCursor = db.rawQuery(getRule, null);
                if (ruleCursor.moveToFirst()) {
                    ruleArrayList.add(RuleDB.readRule(ruleCursor));
                }
                ruleCursor.close();

            } while (c.moveToNext());
        }

        c.close();

        mInstance.releaseDatabase(db);

        return ruleArrayList;
    }

    public void deleteTable() {
        // Clears every row but keeps the table itself.
        SQLiteDatabase db= getWritableDatabase();
        db.execSQL(DELETE_TABLE);
    }

}
