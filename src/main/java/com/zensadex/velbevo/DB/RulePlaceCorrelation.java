package com.zensadex.velbevo.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zensadex.velbevo.models.MSCustomAttribute;
import com.zensadex.velbevo.models.MSRule;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Maps places to rules per event type in the RULE_PLACE table, stored in the same "FETCHED_LISTS"
 * database file that WebhookDB also opens.
 */
public class RulePlaceCorrelation extends MasterDBHelper{

    private static RulePlaceCorrelation mInstance;

    private static final String TAG = RulePlaceCorrelation.class.getName();

    //Table names
    protected static final String TABLE_RULE_PLACE = "RULE_PLACE";
    /**
     * The table has no key or UNIQUE constraint, so repeating an insert adds duplicate rows. The
     * readers select DISTINCT RID to fold those duplicates into one rule.
     */
    protected static final String CREATE_TABLE_RULE_PLACE = "CREATE TABLE RULE_PLACE(PID INTEGER,RID INTEGER,EVENT INTEGER)";
    protected static final String DELETE_TABLE = "DELETE FROM RULE_PLACE";


    //Table columns
    private static final String PLACE_ID = "PID";
    private static final String RULE_ID = "RID";
    private static final String EVENT_TYPE = "EVENT";

    /**
     * The first call creates the shared instance. Later calls return it and ignore their ctx
     * argument.
     */
    public static RulePlaceCorrelation getInstance(Context ctx) {
        if (mInstance == null) {
            mInstance = new RulePlaceCorrelation(ctx);
        }
        return mInstance;
    }

    private RulePlaceCorrelation(Context ctx) {
        // The name and version must match the other helpers that use "FETCHED_LISTS", since they
        // share one database file.
        super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        super.onCreate(db);
    }

    /**
     * Writes one row per entry in place, each with the same rule and event. An empty array writes
     * nothing.
     */
    public void insertInRulePlace(JSONArray place, int rule, int event) throws JSONException {
        // The counted open is paired with the release at the end, and db is closed only when
        // that release is the last.
        SQLiteDatabase db = mInstance.openWritableDatabase();
        // The ContentValues object is reused across iterations. All three columns are overwritten
        // each time, so no value carries over from the previous place.
        ContentValues cv = new ContentValues();

        // getInt throws JSONException on an entry that is not an integer, and rows inserted before
        // that entry stay in the table.
        for(int i=0;i<place.length();i++) {
            cv.put(PLACE_ID, place.getInt(i));
            cv.put(RULE_ID, rule);
            cv.put(EVENT_TYPE, event);

            db.insertWithOnConflict(TABLE_RULE_PLACE, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        }
        mInstance.releaseDatabase(db);
    }

    /**
     * Finds the beacon's place through BEACONS.PLACE, then returns the rules linked to that place
     * for the given event. An unknown beacon gives an empty list.
     */
    public ArrayList<MSRule> getPlacesRuleByBeaconID(int beacon, int event) {
        SQLiteDatabase db = mInstance.openReadableDatabase();
        ArrayList<MSRule> ruleArrayList = new ArrayList<MSRule>();

        String placeQuery = "SELECT PLACE FROM BEACONS WHERE ID = " + beacon;
        Cursor placeCursor = db.rawQuery(placeQuery, null);
        // Only the first BEACONS row with this ID is used.
        if (placeCursor.moveToFirst()) {
            int placeID = placeCursor.getInt(placeCursor.getColumnIndex("PLACE"));

            String selectQuery = "SELECT DISTINCT " + RULE_ID +
                    " FROM " + TABLE_RULE_PLACE +
                    " WHERE " +
                    PLACE_ID + " = " + placeID + " AND " +
                    EVENT_TYPE + " = " + event;

            Cursor c = db.rawQuery(selectQuery, null);

            // A rule id with no matching row in RULES is skipped rather than added half-filled.
            if (c.moveToFirst()) {
                do {
                    MSRule msRule = new MSRule();

                    int ruleId = c.getInt(c.getColumnIndex(RULE_ID));
                    String query = "SELECT * FROM RULES WHERE ID = " + ruleId;

                    Cursor ruleCursor = db.rawQuery(query, null);

                    if (ruleCursor.moveToFirst()) {
                        ArrayList<MSCustomAttribute> customAttributeFields = new ArrayList<MSCustomAttribute>();
                        msRule.setId(ruleCursor.getInt(ruleCursor.getColumnIndex("ID")));
                        msRule.setName(ruleCursor.getString(ruleCursor.getColumnIndex("NAME")));
                        msRule.setOrganization(ruleCursor.getInt(ruleCursor.getColumnIndex("ORGANIZATION")));
                        msRule.setState(ruleCursor.getString(ruleCursor.getColumnIndex("STATE")));
                        msRule.setEvent(ruleCursor.getInt(ruleCursor.getColumnIndex("EVENT")));
                        msRule.setDwellTime(ruleCursor.getInt(ruleCursor.getColumnIndex("DWELL_TIME")));
                        msRule.setApplyRuleBy(ruleCursor.getString(ruleCursor.getColumnIndex("APPLY_RULE")));
                        msRule.setMeta(ruleCursor.getString(ruleCursor.getColumnIndex("META")));
                        msRule.setNotification(ruleCursor.getInt(ruleCursor.getColumnIndex("NOTIFICATION")));
                        msRule.setWebhook(ruleCursor.getInt(ruleCursor.getColumnIndex("WEBHOOK")));
                        // Custom attributes are stored as five parallel columns split on '|', and
                        // position j in each list describes one attribute. For example, NAMES
                        // "age|city" and TYPES "1|2" give two attributes.
                        String[] attr_name_list = ruleCursor.getString(ruleCursor.getColumnIndex("CUSTOM_ATTRIBUTE_NAMES")).split("\\|", -1);
                        String[] attr_operator_list = ruleCursor.getString(ruleCursor.getColumnIndex("CUSTOM_ATTRIBUTE_OPERATORS")).split("\\|");
                        String[] attr_operand_list = ruleCursor.getString(ruleCursor.getColumnIndex("CUSTOM_ATTRIBUTE_OPERANDS")).split("\\|");
                        String[] attr_value_list = ruleCursor.getString(ruleCursor.getColumnIndex("CUSTOM_ATTRIBUTE_VALUES")).split("\\|", -1);
                        String[] attr_type_list = ruleCursor.getString(ruleCursor.getColumnIndex("CUSTOM_ATTRIBUTE_TYPES")).split("\\|", -1);
                        for (int j = 0; j < attr_name_list.length; j++) {
                            MSCustomAttribute customAttribute = new MSCustomAttribute();
                            // An entry is skipped if any of its five parts is empty. An empty
                            // NAMES column splits to [""], so the rule gets an empty attribute
                            // list.
                            if(attr_name_list[j].length() == 0 || attr_operand_list[j].length() == 0 ||
                                    attr_type_list[j].length() == 0 || attr_operator_list[j].length() == 0 ||
                                    attr_value_list[j].length() == 0){
                                continue;
                            }
                            customAttribute.setName(attr_name_list[j]);
                            // Type, operand and operator must be decimal integers, or parseInt
                            // throws NumberFormatException.
                            customAttribute.setAttributeType(Integer.parseInt(attr_type_list[j]));
                            customAttribute.setOperand(Integer.parseInt(attr_operand_list[j]));
                            customAttribute.setOperator(Integer.parseInt(attr_operator_list[j]));
                            customAttribute.setValue(attr_value_list[j]);
                            customAttributeFields.add(customAttribute);
                        }
                        msRule.setCustomAttributes(customAttributeFields);
                        ruleArrayList.add(msRule);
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

    /**
     * Returns each rule referenced anywhere in RULE_PLACE exactly once, whatever its place or
     * event. Rules missing from RULES are left out.
     */
    public ArrayList<MSRule> getAllRulesForPlaces() {
        SQLiteDatabase db = mInstance.openReadableDatabase();

        String selectQuery = "SELECT DISTINCT (" + RULE_ID + ")" +
                " FROM " + TABLE_RULE_PLACE;

        ArrayList<MSRule> ruleArrayList = new ArrayList<MSRule>();

        Cursor c = db.rawQuery(selectQuery, null);

        if (c.moveToFirst()) {
            do {
                MSRule msRule = new MSRule();

                int ruleID = c.getInt(c.getColumnIndex(RULE_ID));

                String getRule = "SELECT * FROM RULES WHERE ID = " + ruleID;

                Cursor ruleCursor = db.rawQuery(getRule, null);
                if (ruleCursor.moveToFirst()) {
                    ArrayList<MSCustomAttribute> customAttributeFields = new ArrayList<MSCustomAttribute>();

                    msRule.setId(ruleCursor.getInt(ruleCursor.getColumnIndex("ID")));
                    msRule.setName(ruleCursor.getString(ruleCursor.getColumnIndex("NAME")));
                    msRule.setOrganization(ruleCursor.getInt(ruleCursor.getColumnIndex("ORGANIZATION")));
                    msRule.setState(ruleCursor.getString(ruleCursor.getColumnIndex("STATE")));
                    msRule.setEvent(ruleCursor.getInt(ruleCursor.getColumnIndex("EVENT")));
                    msRule.setDwellTime(ruleCursor.getInt(ruleCursor.getColumnIndex("DWELL_TIME")));
                    msRule.setApplyRuleBy(ruleCursor.getString(ruleCursor.getColumnIndex("APPLY_RULE")));
                    msRule.setMeta(ruleCursor.getString(ruleCursor.getColumnIndex("META")));
                    msRule.setNotification(ruleCursor.getInt(ruleCursor.getColumnIndex("NOTIFICATION")));
                    msRule.setWebhook(ruleCursor.getInt(ruleCursor.getColumnIndex("WEBHOOK")));
                    // Same column parsing and skipping rules as in getPlacesRuleByBeaconID.
                    String[] attr_name_list = ruleCursor.getString(ruleCursor.getColumnIndex("CUSTOM_ATTRIBUTE_NAMES")).split("\\|", -1);
                    String[] attr_operator_list = ruleCursor.getString(ruleCursor.getColumnIndex("CUSTOM_ATTRIBUTE_OPERATORS")).split("\\|");
                    String[] attr_operand_list = ruleCursor.getString(ruleCursor.getColumnIndex("CUSTOM_ATTRIBUTE_OPERANDS")).split("\\|");
                    String[] attr_value_list = ruleCursor.getString(ruleCursor.getColumnIndex("CUSTOM_ATTRIBUTE_VALUES")).split("\\|", -1);
                    String[] attr_type_list = ruleCursor.getString(ruleCursor.getColumnIndex("CUSTOM_ATTRIBUTE_TYPES")).split("\\|", -1);
                    for (int j = 0; j < attr_name_list.length; j++) {
                        MSCustomAttribute customAttribute = new MSCustomAttribute();
                        if(attr_name_list[j].length() == 0 || attr_operand_list[j].length() == 0 ||
                                attr_type_list[j].length() == 0 || attr_operator_list[j].length() == 0 ||
                                attr_value_list[j].length() == 0){
                            continue;
                        }
                        customAttribute.setName(attr_name_list[j]);
                        customAttribute.setAttributeType(Integer.parseInt(attr_type_list[j]));
                        customAttribute.setOperand(Integer.parseInt(attr_operand_list[j]));
                        customAttribute.setOperator(Integer.parseInt(attr_operator_list[j]));
                        customAttribute.setValue(attr_value_list[j]);
                        customAttributeFields.add(customAttribute);
                    }
                    msRule.setCustomAttributes(customAttributeFields);

                    ruleArrayList.add(msRule);
                }
                ruleCursor.close();

            } while (c.moveToNext());
        }

        c.close();

        mInstance.releaseDatabase(db);

        return ruleArrayList;
    }

    /**
     * Empties RULE_PLACE but keeps the table itself.
     */
    public void deleteTable() {
        SQLiteDatabase db= getWritableDatabase();
        db.execSQL(DELETE_TABLE);
    }

}
