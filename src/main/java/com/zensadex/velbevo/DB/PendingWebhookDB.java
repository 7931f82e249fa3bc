package com.zensadex.velbevo.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zensadex.velbevo.models.Webhook;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This class manages all the operations for PENDING_WEBHOOKS table in the database
 */
public class PendingWebhookDB extends MasterDBHelper {
    // Log tag
    private static final String TAG = PendingWebhookDB.class.getName();

    //Pending webhooks table
    protected static final String TABLE_PENDING_WEBHOOKS = "PENDING_WEBHOOKS";
    private static final String WEBHOOK_ID = "ID";
    private static final String EXECUTION_TIME = "timestamp";
    /**
     * There is no key or unique constraint. The same webhook ID can be added several times, one
     * row per call, each with its own timestamp.
     */
    protected static final String CREATE_TABLE_PENDING_WEBHOOK = "CREATE TABLE " + TABLE_PENDING_WEBHOOKS + "(" +
            WEBHOOK_ID + " INTEGER," +
            EXECUTION_TIME + " TEXT" +
            ")";
    protected static final String DELETE_TABLE = "DELETE FROM " + TABLE_PENDING_WEBHOOKS;

    private static PendingWebhookDB mInstance;
    private Context context;
    public static PendingWebhookDB getInstance(Context context) {
        if (mInstance == null) {
            // The application context is kept so the long-lived singleton does not hold on to an
            // Activity or other short-lived context.
            mInstance = new PendingWebhookDB(context.getApplicationContext());
        }
        return mInstance;
    }

    private PendingWebhookDB(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        super.onCreate(db);
    }

    /**
     * Add webhook id into the database with timestamp
     * @param webhookId webhookid
     * @param timestamp timestamp at which webhook is added
     */
    public void addPending(final int webhookId, final Long timestamp){
        // Runs on a new thread and returns at once, so a read straight after this call may not see
        // the row yet.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = mInstance.openWritableDatabase();
                try{
                    ContentValues contentValues = new ContentValues();
                    contentValues.put(WEBHOOK_ID, webhookId);
                    // Stored as text; a null timestamp becomes the string "null".
                    contentValues.put(EXECUTION_TIME, String.valueOf(timestamp));
                    db.insert(TABLE_PENDING_WEBHOOKS, null, contentValues);
                }
                catch (Exception e){
                    e.printStackTrace();
                }
                finally {
                    mInstance.releaseDatabase(db);
                }
            }
        });
        t.start();
    }

    /**
     * Fetch all the stored webhooks from database
     * @return list of all pending webhooks, each with its stored timestamp
     */
    public ArrayList<Webhook> getAllPendingWebhooks(){
        SQLiteDatabase db = mInstance.openReadableDatabase();
        String fetchQuery = "SELECT * FROM " + TABLE_PENDING_WEBHOOKS;
        Cursor cursor = db.rawQuery(fetchQuery, null);
        ArrayList<Webhook> pendingWebhooks = new ArrayList<>();
        if(cursor.moveToFirst()){
            do{
                int webhookId = cursor.getInt(cursor.getColumnIndex(WEBHOOK_ID));
                // Each pending ID is looked up in WEBHOOKS. A pending row whose webhook is not
                // found there is skipped.
                String getWebhook = "SELECT * FROM WEBHOOKS WHERE ID = " + webhookId;
                Cursor c = db.rawQuery(getWebhook,null);
                if(c.moveToFirst()){
                    Webhook pendingWebhook = new Webhook();
                    pendingWebhook.setId(c.getInt(c.getColumnIndex("ID")));
                    pendingWebhook.setName(c.getString(c.getColumnIndex("NAME")));
                    pendingWebhook.setUrl(c.getString(c.getColumnIndex("URL")));
                    // KEYS and KEY_VALUES are pipe-separated and paired by index, e.g. "a|b" with
                    // "1|2" gives {a=1, b=2}. The pipe is escaped because split takes a regex.
                    String keys[] = c.getString(c.getColumnIndex("KEYS")).split("\\|");
                    // keep trailing empty values so they stay paired with their keys
                    String values[] = c.getString(c.getColumnIndex("KEY_VALUES")).split("\\|", -1);
                    HashMap<String, String> webhookKeyValues = new HashMap<>();
                    for(int i=0;i<keys.length;i++){
                        webhookKeyValues.put(keys[i],values[i]);
                    }
                    // The execution time is added under the key "timestamp", replacing any webhook
                    // key of that name.
                    webhookKeyValues.put(EXECUTION_TIME,String.valueOf(cursor.getString(cursor.getColumnIndex(EXECUTION_TIME))));
                    pendingWebhook.setKeyValues(webhookKeyValues);
                    pendingWebhooks.add(pendingWebhook);
                }
                c.close();
            } while(cursor.moveToNext());
        }
        cursor.close();
        mInstance.releaseDatabase(db);
        return pendingWebhooks;
    }

    /**
     * Delete all data in the PENDING WEBHOOKS table
     */
    public void deleteAllData(){
        // Counted like every other user, so a write or read still running keeps the database open.
        SQLiteDatabase database = mInstance.openWritableDatabase();
        database.execSQL(DELETE_TABLE);
        mInstance.releaseDatabase(database);
    }

    /**
     * Deletes the pending row of this webhook stored with this timestamp, once its post went
     * through.
     */
    public void deletePending(int webhookId, String timestamp){
        SQLiteDatabase database = mInstance.openWritableDatabase();
        database.delete(TABLE_PENDING_WEBHOOKS, WEBHOOK_ID + " = ? AND " + EXECUTION_TIME + " = ?",
                new String[]{String.valueOf(webhookId), timestamp});
        mInstance.releaseDatabase(database);
    }
}
