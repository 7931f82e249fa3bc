/*
 * Stores webhooks in a WEBHOOKS table and reads one back by id as a Webhook. Writes run on a new
 * background thread and flatten the JSON object's meta.params into two parallel strings, keys and
 * values each joined with '|'. The read splits these again and pairs them by position into a map.
 * The shared instance, built on the application context, pairs every open with a release,
 * including after a failed write. Because the insert returns before its thread writes, a read
 * issued right after it may not yet see the row.
 */
package com.zensadex.velbevo.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zensadex.velbevo.models.Webhook;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class WebhookDB extends MasterDBHelper {

    // Webhook table
    static final String TABLE_WEBHOOKS = "WEBHOOKS";

    private static final String WEBHOOK_ID = "ID";
    static final String WEBHOOK_NAME = "NAME";
    static final String WEBHOOK_URL = "URL";
    static final String WEBHOOK_KEYS = "KEYS";
    static final String WEBHOOK_VALUES = "KEY_VALUES";
    static final String WEBHOOK_ORGANIZATION = "ORGANIZATION";


    /**
     * The UNIQUE clause with ON CONFLICT REPLACE, together with CONFLICT_REPLACE on insert, means
     * saving a webhook whose id already exists overwrites the old row.
     */
    static final String CREATE_TABLE_WEBHOOKS = "CREATE TABLE " + TABLE_WEBHOOKS +
            "(" + WEBHOOK_ID + " INTEGER PRIMARY KEY," +
            WEBHOOK_NAME + " TEXT," +
            WEBHOOK_ORGANIZATION + " INTEGER," +
            WEBHOOK_KEYS + " TEXT," +
            WEBHOOK_VALUES + " TEXT," +
            WEBHOOK_URL + " TEXT" +
            ", UNIQUE (" + WEBHOOK_ID + ") ON CONFLICT REPLACE )";


    protected static final String DELETE_TABLE = "DELETE FROM " + TABLE_WEBHOOKS;
    private Context context;
    private static WebhookDB mInstance;
    private static final String TAG = WebhookDB.class.getName();

    public static WebhookDB getInstance(Context ctx) {

        /**
         * use the application context
         */
        if (mInstance == null) {
            // The instance outlives any caller, so holding the application context instead of the
            // one passed in keeps, for example, an activity from being held alive by it.
            mInstance = new WebhookDB(ctx.getApplicationContext());
        }
        return mInstance;
    }

    private WebhookDB(Context ctx) {
        super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = ctx;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        super.onCreate(db);
    }

    /**
     * Returns at once because the JSON is read on the new thread. A missing field therefore
     * surfaces there as a caught exception with nothing written, not as the declared JSONException
     * to the caller.
     */
    void insertWebhooks(final JSONObject webhookJSON) throws JSONException{
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = mInstance.openWritableDatabase();

                try {
                    ContentValues cv = new ContentValues();
                    cv.put(WEBHOOK_ID, webhookJSON.getInt("id"));
                    cv.put(WEBHOOK_NAME,webhookJSON.getString("name"));
                    cv.put(WEBHOOK_ORGANIZATION,webhookJSON.getInt("organization"));
                    cv.put(WEBHOOK_URL,webhookJSON.getString("url"));

                    StringBuilder sbKeys = new StringBuilder();
                    StringBuilder sbValues = new StringBuilder();

                    JSONObject keyValuePairs = webhookJSON.getJSONObject("meta").getJSONObject("params");

                    // i counts the pairs already written, so '|' goes only between pairs. For
                    // params {"a":1,"b":"x"} this gives KEYS "a|b" and VALUES "1|x", in the
                    // iterator's order. Empty keys are skipped and don't advance i.
                    int i = 0;
                    Iterator<String> iter = keyValuePairs.keys();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        try {
                            if (!key.equals("")) {
                                if (i == 0) {
                                    sbKeys.append(key);
                                    sbValues.append(keyValuePairs.get(key));
                                } else {
                                    sbKeys.append('|').append(key);
                                    sbValues.append('|').append(keyValuePairs.get(key));
                                }
                                i++;
                            }
                        } catch (JSONException e) {
                        }
                    }
                    cv.put(WEBHOOK_KEYS, sbKeys.toString());
                    cv.put(WEBHOOK_VALUES, sbValues.toString());

                    db.insertWithOnConflict(TABLE_WEBHOOKS, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Runs on both the success and the exception path, so the counted open is
                    // released either way.
                    mInstance.releaseDatabase(db);
                }

            }
        });
        t.start();

    }

    public Webhook getWebhookByID(int webhookID) {
        SQLiteDatabase db = mInstance.openReadableDatabase();

        String selectQuery = "SELECT * FROM " + TABLE_WEBHOOKS +
                " WHERE " + WEBHOOK_ID + " = " + webhookID;

        // When no row has this id, this empty Webhook is returned as is.
        Webhook webhook = new Webhook();
        Cursor c = db.rawQuery(selectQuery, null);

        if (c.moveToFirst()) {
            webhook.setId((c.getInt(c.getColumnIndex(WEBHOOK_ID))));
            webhook.setName(c.getString(c.getColumnIndex(WEBHOOK_NAME)));
            webhook.setUrl(c.getString(c.getColumnIndex(WEBHOOK_URL)));

            // Keys and values line up by index. A webhook saved with no params stores empty
            // strings, which split to one empty element each, so the map ends up with a single
            // empty key mapped to an empty value.
            String keys[] = c.getString(c.getColumnIndex(WEBHOOK_KEYS)).split("\\|");
            // keep trailing empty values so they stay paired with their keys
            String[] values = c.getString(c.getColumnIndex(WEBHOOK_VALUES)).split("\\|", -1);
            HashMap<String, String> keyValues = new HashMap<String, String>();

            for (int i = 0; i < keys.length; i++) {
                keyValues.put(keys[i], values[i]);
            }

            webhook.setKeyValues(keyValues);
        }

        c.close();

        mInstance.releaseDatabase(db);
        return webhook;
    }
}
