/*
 * Stores rule definitions received as JSON in the RULES table of a shared SQLite database and
 * reads them back as MSRule objects. insertRules flattens each rule on a background thread. It
 * hands the rule's beacon, tag or place links to the correlation helpers and its webhook and
 * notification payloads to their own helpers, then packs the rule's custom attributes into five
 * parallel '|'-joined text columns. readCustomAttributes splits those columns again by position,
 * and readRule and the two lookups use it to rebuild rules from cursor rows. The insert and lookup
 * methods go through one shared instance, pairing each openWritableDatabase or
 * openReadableDatabase with releaseDatabase.
 */
package com.zensadex.velbevo.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.os.Handler;
import android.os.Looper;

import com.zensadex.velbevo.models.MSCustomAttribute;
import com.zensadex.velbevo.models.MSRule;
import com.zensadex.velbevo.scanner.utils.MSLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RuleDB extends MasterDBHelper {
    private static final String TAG = RuleDB.class.getName();
    protected static final String TABLE_RULES = "RULES";

    static final String RULE_ID = "ID";
    static final String RULE_NAME = "NAME";
    static final String RULE_ORGANIZATION = "ORGANIZATION";
    static final String RULE_STATE = "STATE";
    static final String RULE_EVENT = "EVENT";
    static final String RULE_DWELL_TIME = "DWELL_TIME";
    static final String RULE_META = "META";
    static final String RULE_NOTIFICATION = "NOTIFICATION";
    static final String RULE_WEBHOOK = "WEBHOOK";
    static final String RULE_APPLY_RULE_BY = "APPLY_RULE";
    static final String RULE_CUSTOM_ATTRIBUTE_NAMES = "CUSTOM_ATTRIBUTE_NAMES";
    static final String RULE_CUSTOM_ATTRIBUTE_OPERATORS = "CUSTOM_ATTRIBUTE_OPERATORS";
    static final String RULE_CUSTOM_ATTRIBUTE_OPERANDS = "CUSTOM_ATTRIBUTE_OPERANDS";
    static final String RULE_CUSTOM_ATTRIBUTE_VALUES = "CUSTOM_ATTRIBUTE_VALUES";
    static final String RULE_CUSTOM_ATTRIBUTE_TYPES = "CUSTOM_ATTRIBUTE_TYPES";

    /**
     * Columns are declared in a different order from the constants above; all reads go through
     * getColumnIndex by name, so only the names must match. UNIQUE (ID) ON CONFLICT REPLACE makes
     * a row with an existing ID replace the old one, the same outcome insertRules requests with
     * CONFLICT_REPLACE.
     */
    static final String CREATE_TABLE_RULES = "CREATE TABLE RULES("
            + "ID INTEGER PRIMARY KEY,"
            + "NAME TEXT,"
            + "ORGANIZATION INTEGER,"
            + "EVENT INTEGER,"
            + "STATE TEXT,"
            + "DWELL_TIME INTEGER,"
            + "META TEXT,"
            + "NOTIFICATION INTEGER,"
            + "WEBHOOK INTEGER,"
            + "APPLY_RULE TEXT,"
            + "CUSTOM_ATTRIBUTE_NAMES TEXT,"
            + "CUSTOM_ATTRIBUTE_OPERANDS TEXT,"
            + "CUSTOM_ATTRIBUTE_OPERATORS TEXT,"
            + "CUSTOM_ATTRIBUTE_VALUES TEXT,"
            + "CUSTOM_ATTRIBUTE_TYPES TEXT, "
            + "UNIQUE (ID) ON CONFLICT REPLACE )";

    /**
     * Removes every row but keeps the table, so later inserts need no re-creation.
     */
    protected static final String DELETE_TABLE = "DELETE FROM " + TABLE_RULES;

    /**
     * Application context kept from construction and passed to the correlation, webhook and
     * notification helpers while insertRules runs.
     */
    private Context context;
    /**
     * The single shared helper; the methods below open and release the database through it rather
     * than through this.
     */
    private static RuleDB mInstance;

    /**
     * The first call creates the helper from the application context, so no activity is held.
     * Later calls return that same instance whatever ctx is passed.
     */
    public static RuleDB getInstance(Context ctx) {
        if (mInstance == null) {
            mInstance = new RuleDB(ctx.getApplicationContext());
        }
        return mInstance;
    }

    /**
     * Private so instances come only from getInstance; DATABASE_NAME and DATABASE_VERSION are the
     * inherited names, so this helper uses the same database file as MasterDBHelper.
     */
    private RuleDB(Context ctx) {
        super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = ctx;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Defers to MasterDBHelper.onCreate; nothing RULES-specific is added here.
        super.onCreate(db);
    }

    /*
    * Function to Insert 'Rules' to database
    * */
    public void insertRules(final JSONObject rulesJson) throws JSONException {
        // The work runs on its own thread, so this method returns before any row is written and
        // the caller cannot tell when or whether it finished. JSON errors inside are logged there,
        // not thrown back to the caller.
        Thread thread = new Thread(new Runnable() {
            public void run() {
                // The counted open here is paired with the release in the finally block, which
                // closes the database only for its last user.
                SQLiteDatabase db = mInstance.openWritableDatabase();
                try {
                    // Missing 'results' ends the batch in the JSONException handler. There is no
                    // transaction, so a bad rule midway leaves the rules before it already
                    // written.
                    JSONArray ruleArray = rulesJson.getJSONArray("results");
                    for (int i = 0; i < ruleArray.length(); i++) {
                        ContentValues values = new ContentValues();
                        JSONObject rule = ruleArray.getJSONObject(i);
                        values.put(RULE_ID, rule.getInt("id"));
                        values.put(RULE_NAME, rule.getString("name"));
                        values.put(RULE_ORGANIZATION, rule.getInt("organization"));
                        values.put(RULE_STATE, rule.getString("state"));
                        values.put(RULE_EVENT, rule.getInt("trigger_event"));
                        values.put(RULE_DWELL_TIME, rule.getInt("dwell_time"));
                        String apply_by = rule.getString("rule_by");
                        values.put(RULE_APPLY_RULE_BY, apply_by);
                        // rule_by decides the link: 'B' ties the rule to one beacon id, 'T' to the
                        // beacons matched by the tags array, and any other value to the places
                        // array. These links are written before the RULES row itself.
                        switch (apply_by) {
                            //B for beacon
                            case "B":
                                RuleBeaconCorrelation.getInstance(context).insertInRuleBeacon(rule.getInt("beacon"),
                                        rule.getInt("id"), rule.getInt("trigger_event"));
                                break;
                            case "T":
                                RuleBeaconCorrelation.getInstance(context).insertInRuleBeaconByTags(rule.getJSONArray("tags"),
                                        rule.getInt("id"), rule.getInt("trigger_event"));
                                break;
                            default:
                                RulePlaceCorrelation.getInstance(context).insertInRulePlace(rule.getJSONArray("places"),
                                        rule.getInt("id"), rule.getInt("trigger_event"));
                        }
                        // Category 2 marks a webhook action, and any action with a non-null
                        // notification also records a notification, so one action can set both.
                        // ContentValues.put replaces an earlier value for the same key, so with
                        // several matching actions only the last id stays in each column.
                        JSONArray actions = rule.getJSONArray("actions");
                        for (int j = 0; j < actions.length(); j++) {
                            if (actions.getJSONObject(j).getInt("category") == 2) {
                                values.put(RULE_WEBHOOK, actions.getJSONObject(j).getInt("webhook"));
                                WebhookDB.getInstance(context).insertWebhooks(actions.getJSONObject(j).getJSONObject("webhook_data"));
                            }
                            if (!actions.getJSONObject(j).isNull("notification")) {
                                values.put(RULE_NOTIFICATION, actions.getJSONObject(j).getInt("notification"));
                                NotificationsDB.getInstance(context).insertNotification(actions.getJSONObject(j).getJSONObject("notification_data"));
                            }
                        }
                        JSONArray custom_attributes = rule.getJSONArray("custom_attributes");
                        //sort custom_attributes array based on sequence_number
                        ArrayList<JSONObject> custom_attributes_list = new ArrayList<>();
                        StringBuilder custom_attributes_names = new StringBuilder();
                        StringBuilder custom_attributes_operators = new StringBuilder();
                        StringBuilder custom_attributes_operands = new StringBuilder();
                        StringBuilder custom_attributes_values = new StringBuilder();
                        StringBuilder custom_attributes_types = new StringBuilder();
                        int j;

                        //reading custom_attrubtes json_array to list
                        for (j = 0; j < custom_attributes.length(); j++) {
                            custom_attributes_list.add(custom_attributes.getJSONObject(j));
                        }
                        //sorting
                        Collections.sort(custom_attributes_list, new Comparator<JSONObject>() {
                           @Override
                            public int compare(JSONObject c1, JSONObject c2) {
                                try {
                                    return (c1.getInt("sequence_number") > c2.getInt("sequence_number") ? -1 : 1);
                                } catch (JSONException e) {
                                    MSLogger.error(String.valueOf(13));
                                }
                                return 0;
                            }
                        });
                        //building string for insertion
                        for (j = 0; j < custom_attributes_list.size(); j++) {
                            JSONObject attribute = custom_attributes_list.get(j);
                            if (j > 0) {
                                custom_attributes_names.append("|").append(attribute
                                        .getJSONObject("custom_attribute_data").getString("name"));
                                custom_attributes_types.append("|").append(
                                        attribute.getJSONObject("custom_attribute_data")
                                                .getString("attribute_type"));
                                custom_attributes_operators.append("|").append(String.valueOf
                                        (attribute.getInt("operator")));
                                custom_attributes_operands.append("|").append(String.valueOf
                                        (attribute.getInt("operand")));
                                custom_attributes_values.append("|").append(attribute
                                        .getString("value"));
                            } else {
                                custom_attributes_names.append(attribute.
                                        getJSONObject("custom_attribute_data").getString("name"));
                                custom_attributes_types.append(attribute
                                        .getJSONObject("custom_attribute_data")
                                        .getString("attribute_type"));
                                custom_attributes_operators.append(String.valueOf(attribute
                                        .getInt("operator")));
                                custom_attributes_operands.append(String.valueOf((attribute
                                        .getInt("operand"))));
                                custom_attributes_values.append(attribute
                                        .getString("value"));
                            }
                        }
                        values.put(RULE_CUSTOM_ATTRIBUTE_NAMES, custom_attributes_names.toString());
                        values.put(RULE_CUSTOM_ATTRIBUTE_TYPES, custom_attributes_types.toString());
                        values.put(RULE_CUSTOM_ATTRIBUTE_OPERATORS,
                                custom_attributes_operators.toString());
                        values.put(RULE_CUSTOM_ATTRIBUTE_OPERANDS,
                                custom_attributes_operands.toString());
                        values.put(RULE_CUSTOM_ATTRIBUTE_VALUES, custom_attributes_values.toString());
                        // With CONFLICT_REPLACE a rule already stored under this ID is replaced as
                        // a whole row. A column not put this time, such as NOTIFICATION for a rule
                        // without a notification action, ends up NULL instead of keeping its old
                        // value.
                        db.insertWithOnConflict(TABLE_RULES, null, values, SQLiteDatabase
                                .CONFLICT_REPLACE);
                    }
                } catch (JSONException e) {
                    MSLogger.error(String.valueOf(13));
                    e.printStackTrace();
                } catch (SQLiteDatabaseLockedException e) {
                    // A locked database turns this worker into a looper thread for one retry.
                    // After 200 ms insertRules runs again, starting a fresh thread with its own
                    // open and release, and the posted runnable then quits this looper.
                    Looper.prepare();
                    final Handler pauseHandler = new Handler();
                    pauseHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                insertRules(rulesJson);
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                            Looper.myLooper().quit();
                        }
                    }, 200);
                    // The thread waits here for its retry, then ends.
                    Looper.loop();
                } catch (Exception e) {
                    // Any other failure, such as a RuntimeException from one of the helpers, is
                    // printed and drops the rest of the batch.
                    e.printStackTrace();
                } finally {
                    // Reached only after any retry loop has quit, so the open taken by a locked
                    // attempt is released as well.
                    mInstance.releaseDatabase(db);
                }
            }
        });
        thread.start();
    }

    /**
     * Builds one MSRule per row in table order; an empty table gives an empty list. Unlike
     * readRule, this does not read the apply-by, notification or webhook columns.
     */
    public ArrayList<MSRule> getAllRules() {
        SQLiteDatabase db = mInstance.openReadableDatabase();
        ArrayList<MSRule> rules = new ArrayList<>();
        String selectQuery = "SELECT * FROM " + TABLE_RULES;
        Cursor c = db.rawQuery(selectQuery, null);
        if (c.moveToFirst()) {
            do {
                MSRule rule = new MSRule();
                rule.setId(c.getInt(c.getColumnIndex(RULE_ID)));
                rule.setName(c.getString(c.getColumnIndex(RULE_NAME)));
                rule.setOrganization(c.getInt(c.getColumnIndex(RULE_ORGANIZATION)));
                rule.setState(c.getString(c.getColumnIndex(RULE_STATE)));
                rule.setDwellTime(c.getInt(c.getColumnIndex(RULE_DWELL_TIME)));
                rule.setEvent(c.getInt(c.getColumnIndex(RULE_EVENT)));
                rule.setMeta(c.getString(c.getColumnIndex(RULE_META)));

                rule.setCustomAttributes(readCustomAttributes(c));
                rules.add(rule);
            } while (c.moveToNext());
        }
        c.close();
        mInstance.releaseDatabase(db);
        return rules;
    }

    /**
     * When no row has this ID, the result is a fresh MSRule whose fields were never set, not null.
     */
    public MSRule getRuleByID(int ruleID) {
        SQLiteDatabase db = mInstance.openReadableDatabase();
        String selectQuery = "SELECT * FROM " + TABLE_RULES + " WHERE " + RULE_ID + " = " + ruleID;
        MSRule rule = new MSRule();
        Cursor c = db.rawQuery(selectQuery, null);
        if (c.moveToFirst()) {
            rule.setId(c.getInt(c.getColumnIndex(RULE_ID)));
            rule.setName(c.getString(c.getColumnIndex(RULE_NAME)));
            rule.setOrganization(c.getInt(c.getColumnIndex(RULE_ORGANIZATION)));
            rule.setState(c.getString(c.getColumnIndex(RULE_STATE)));
            rule.setDwellTime(c.getInt(c.getColumnIndex(RULE_DWELL_TIME)));
            rule.setEvent(c.getInt(c.getColumnIndex(RULE_EVENT)));
            rule.setMeta(c.getString(c.getColumnIndex(RULE_META)));
            // insertRules stores the rule's rule_by here: "B", "T" or the places' kind.
            rule.setApplyRuleBy(c.getString(c.getColumnIndex(RULE_APPLY_RULE_BY)));

            rule.setCustomAttributes(readCustomAttributes(c));
        }
        c.close();
        mInstance.releaseDatabase(db);
        return rule;
    }

    /**
     * The custom attributes of the RULES row under the cursor, as every rule lookup reads them.
     */
    static ArrayList<MSCustomAttribute> readCustomAttributes(Cursor c) {
        ArrayList<MSCustomAttribute> customAttributes = new ArrayList<>();
        //converting string which separated by '|' to string arrays of map objects respectively
        String[] custom_attribute_names = c.getString(c.getColumnIndex
                (RULE_CUSTOM_ATTRIBUTE_NAMES)).split("\\|", -1);
        String[] custom_attribute_operators = c.getString(c.getColumnIndex
                (RULE_CUSTOM_ATTRIBUTE_OPERATORS)).split("\\|");
        String[] custom_attribute_operands = c.getString(c.getColumnIndex
                (RULE_CUSTOM_ATTRIBUTE_OPERANDS)).split("\\|");
        String[] custom_attribute_values = c.getString(c.getColumnIndex
                (RULE_CUSTOM_ATTRIBUTE_VALUES)).split("\\|", -1);
        String[] custom_attribute_types = c.getString(c.getColumnIndex
                (RULE_CUSTOM_ATTRIBUTE_TYPES)).split("\\|", -1);


        // Walks the names array and reads the other four arrays at the same index, which relies on
        // insertRules having written all five in the same order.
        for (int i = 0; i < custom_attribute_names.length; i++) {
            MSCustomAttribute customAttribute = new MSCustomAttribute();
            // An entry with any empty part is skipped, not added. Types, operands and operators
            // must be decimal integers: '2' parses to 2, while a non-numeric part throws
            // NumberFormatException out of this method.
            if (custom_attribute_names[i].length() != 0 &&
                    custom_attribute_operands[i].length() != 0 &&
                    custom_attribute_types[i].length() != 0 &&
                    custom_attribute_operators[i].length() != 0 &&
                    custom_attribute_values[i].length() != 0) {
                customAttribute.setName(custom_attribute_names[i]);
                customAttribute.setAttributeType(Integer.parseInt(custom_attribute_types[i]));
                customAttribute.setOperand(Integer.parseInt(
                        custom_attribute_operands[i]));
                customAttribute.setOperator(Integer.parseInt(
                        custom_attribute_operators[i]));
                customAttribute.setValue(custom_attribute_values[i]);
                customAttributes.add(customAttribute);
            }
        }
        return customAttributes;
    }

    /**
     * The RULES row under the cursor with its notification, webhook and custom attributes, as the
     * correlation lookups return it.
     */
    static MSRule readRule(Cursor c) {
        MSRule rule = new MSRule();
        rule.setId(c.getInt(c.getColumnIndex(RULE_ID)));
        rule.setName(c.getString(c.getColumnIndex(RULE_NAME)));
        rule.setOrganization(c.getInt(c.getColumnIndex(RULE_ORGANIZATION)));
        rule.setState(c.getString(c.getColumnIndex(RULE_STATE)));
        rule.setEvent(c.getInt(c.getColumnIndex(RULE_EVENT)));
        rule.setDwellTime(c.getInt(c.getColumnIndex(RULE_DWELL_TIME)));
        rule.setApplyRuleBy(c.getString(c.getColumnIndex(RULE_APPLY_RULE_BY)));
        rule.setMeta(c.getString(c.getColumnIndex(RULE_META)));
        // Unlike getAllRules, this also reads NOTIFICATION and WEBHOOK, the ids insertRules took
        // from the rule's actions.
        rule.setNotification(c.getInt(c.getColumnIndex(RULE_NOTIFICATION)));
        rule.setWebhook(c.getInt(c.getColumnIndex(RULE_WEBHOOK)));
        rule.setCustomAttributes(readCustomAttributes(c));
        return rule;
    }

    /**
     * Also empties RULE_BEACON, RULE_PLACE and NOTIFICATIONS, which insertRules fills through the
     * correlation and notification helpers. All of them are expected to be reachable through this
     * helper's database. This method does not use the countDbOpen pairing.
     */
    public void deleteTable() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL(DELETE_TABLE);
        // Each of these tables must exist in this database; otherwise execSQL throws an
        // SQLException and the deletes after it are skipped.
        db.execSQL("DELETE FROM RULE_BEACON");
        db.execSQL("DELETE FROM RULE_PLACE");
        db.execSQL("DELETE FROM NOTIFICATIONS");
    }
}
