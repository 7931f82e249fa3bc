/*
 * Caches beacon records from a JSON feed in a SQLite table and reads them back as MSBeacon
 * objects. insertBeacons parses one page of "results" on a new background thread and upserts each
 * entry by its ID. Three readers rebuild beacons from a row, looking them up by major/minor, by
 * organization or by ID. Each reader turns the comma-joined tag columns back into lists. The
 * insert and every reader go through the parent's counted open and release calls, so the shared
 * connection closes only after its last counted user. Methods act through the static mInstance, so
 * getInstance must run before any of them.
 */
package com.zensadex.velbevo.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.os.Handler;
import android.os.Looper;

import com.zensadex.velbevo.models.MSBeacon;
import com.zensadex.velbevo.scanner.utils.MSLogger;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses the parent's database name and version, so its table is created, dropped and emptied by
 * MasterDBHelper's onCreate, onUpgrade and deleteAllTables.
 */
public class BeaconsDB extends MasterDBHelper {

    private static final String TAG = BeaconsDB.class.getName();

    /**
     * Package-visible because MasterDBHelper uses it to create, drop and empty this table.
     */
    static final String TABLE_BEACONS = "BEACONS";

    static final String BEACON_ID = "ID";
    private static final String BEACON_NAME = "NAME";
    private static final String BEACON_UUID = "UUID";
    private static final String BEACON_MAJOR = "MAJOR";
    private static final String BEACON_MINOR = "MINOR";
    private static final String BEACON_LONGITUDE = "LONG";
    private static final String BEACON_LATITUDE = "LAT";
    private static final String BEACON_ORGANIZATION = "ORG";
    private static final String BEACON_EDDYURL = "EDDYURL";
    private static final String BEACON_TXPOWER = "TXPOWER";
    private static final String BEACON_BATTERY = "BATTERY";
    private static final String BEACON_ADVERISING_INTERVAL = "ADV_INT";
    private static final String BEACON_SERIAL_NO = "SNO";
    private static final String BEACON_TEMPERATURE = "TEMP";
    private static final String BEACON_EDDYBID = "EDDYBID";
    private static final String BEACON_EDDYNID = "EDDYNID";
    private static final String BEACON_KIT_TYPE = "KIT_TYPE";
    private static final String BEACON_META = "META";
    static final String BEACON_PLACE = "PLACE";
    private static final String BEACON_PLACE_NAME = "PLACE_NAME";
    private static final String BEACON_TAGS = "TAGS";
    private static final String BEACON_TAGS_NAMES = "TAG_NAMES";
    private static final String BEACON_STATE = "STATE";

    /**
     * ID is both the primary key and UNIQUE ON CONFLICT REPLACE, so a second row with the same ID
     * replaces the first. LONG and LAT stay NULL when the feed gives null. TAGS and TAG_NAMES hold
     * comma-joined lists.
     */
    static final String CREATE_TABLE_BEACONS = "CREATE TABLE " + TABLE_BEACONS + "("
            + BEACON_ID + " INTEGER PRIMARY KEY," + BEACON_NAME + " TEXT,"
            + BEACON_UUID + " TEXT,"
            + BEACON_MAJOR + " INTEGER,"
            + BEACON_MINOR + " INTEGER,"
            + BEACON_LONGITUDE + " REAL,"
            + BEACON_LATITUDE + " REAL,"
            + BEACON_ORGANIZATION + " INTEGER,"
            + BEACON_PLACE + " INTEGER,"
            + BEACON_PLACE_NAME + " TEXT,"
            + BEACON_EDDYURL +  " TEXT,"
            + BEACON_TXPOWER + " INTEGER,"
            + BEACON_BATTERY + " INTEGER,"
            + BEACON_ADVERISING_INTERVAL + " INTEGER,"
            + BEACON_SERIAL_NO + " TEXT,"
            + BEACON_TEMPERATURE + " INTEGER,"
            + BEACON_EDDYBID + " TEXT,"
            + BEACON_EDDYNID + " TEXT,"
            + BEACON_KIT_TYPE + " TEXT,"
            + BEACON_META + " TEXT,"
            + BEACON_TAGS + " TEXT,"
            + BEACON_TAGS_NAMES + " TEXT,"
            + BEACON_STATE + " TEXT"
            + ", UNIQUE (" + BEACON_ID + ") ON CONFLICT REPLACE )";

    /**
     * Removes every row and keeps the table and its schema.
     */
    static final String DELETE_TABLE = "DELETE FROM " + TABLE_BEACONS;

    /**
     * Set on the first getInstance call and reused by every method below.
     */
    private static BeaconsDB mInstance;

    /**
     * Set to true only after an insertBeacons call with next == false has written all its rows.
     * Batches with next == true leave it unchanged; a sync's first page sets it back to false when
     * it wipes the table.
     */
    public static boolean isTableUpdated = false;

    /**
     * Later calls return the existing instance and ignore their context argument.
     */
    public static BeaconsDB getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new BeaconsDB(context);
        }
        return mInstance;
    }

    /**
     * Passing the parent's name and version makes this helper open the same database file as
     * MasterDBHelper.
     */
    private BeaconsDB(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The parent creates all tables, including this one.
        super.onCreate(db);
    }

    /**
     * Returns at once; parsing and writing run on a new thread, so callers cannot tell when the
     * rows are in. JSON errors are caught inside that thread. Pass next as true when more pages
     * will follow, so isTableUpdated is set only after the last page.
     */
    public void insertBeacons(final JSONObject beaconsJson, final boolean next) throws JSONException {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = null;
                try {
                    // The open is counted together with getting the database, so a concurrent
                    // reader's close cannot shut it while this loop writes.
                    db = mInstance.openWritableDatabase();

                    // A missing "results" key throws here, before any row is written.
                    JSONArray beacons = beaconsJson.getJSONArray("results");
                    for (int i = 0; i < beacons.length(); i++) {
                        ContentValues values = new ContentValues();
                        JSONObject beacon = beacons.getJSONObject(i);
                        // The feed's id becomes the row key, so receiving the same beacon again
                        // overwrites its whole row.
                        values.put(BEACON_ID, beacon.getInt("id"));
                        values.put(BEACON_NAME, beacon.getString("name"));
                        values.put(BEACON_UUID, beacon.getString("UUID"));
                        values.put(BEACON_MAJOR, beacon.getInt("major"));
                        values.put(BEACON_MINOR, beacon.getInt("minor"));
                        // A null coordinate is skipped rather than stored, which leaves the column
                        // NULL for this row.
                        if(!beacon.isNull("longitude"))
                            values.put(BEACON_LONGITUDE, beacon.getDouble("longitude"));
                        if(!beacon.isNull("latitude"))
                            values.put(BEACON_LATITUDE, beacon.getDouble("latitude"));
                        values.put(BEACON_ORGANIZATION, beacon.getInt("organization"));
                        values.put(BEACON_PLACE, beacon.getInt("place"));
                        // Reads the name from the nested "place_data" object; if that object is
                        // missing, a JSONException ends the batch.
                        values.put(BEACON_PLACE_NAME, beacon.getJSONObject("place_data").getString("name"));
                        values.put(BEACON_EDDYURL, beacon.getString("eddystone_url"));
                        values.put(BEACON_EDDYBID, beacon.getString("eddystone_bid"));
                        values.put(BEACON_EDDYNID, beacon.getString("eddystone_nid"));
                        values.put(BEACON_TXPOWER, beacon.getInt("tx_power"));
                        values.put(BEACON_BATTERY, beacon.getInt("battery"));
                        values.put(BEACON_ADVERISING_INTERVAL, beacon.getInt("advertising_interval"));
                        values.put(BEACON_SERIAL_NO, beacon.getString("serial_number"));
                        values.put(BEACON_TEMPERATURE, beacon.getInt("temperature"));
                        values.put(BEACON_KIT_TYPE, beacon.getString("kit_type"));
                        values.put(BEACON_META, beacon.getString("meta"));

                        //joining tag ids and names associated with a particular beacon for insertion into db
                        JSONArray tags_data = beacon.getJSONArray("tag_data");
                        StringBuilder tags_builder = new StringBuilder();
                        StringBuilder tags__name_builder = new StringBuilder();
                        for (int j = 0; j < tags_data.length(); j++) {
                            if (j > 0) {
                                //if not the first id
                                tags_builder.append(",");
                                tags__name_builder.append(",");
                            }
                            tags_builder.append(tags_data.getJSONObject(j).getInt("id"));
                            tags__name_builder.append(tags_data.getJSONObject(j).getString("name"));

                        }
                        String associated_tags = tags_builder.toString();
                        String associated_tag_names = tags__name_builder.toString();
                        values.put(BEACON_TAGS, associated_tags);
                        values.put(BEACON_TAGS_NAMES, associated_tag_names);
                        values.put(BEACON_STATE,beacon.getString("state"));

                        // With CONFLICT_REPLACE, a row with an existing ID is replaced rather than
                        // rejected.
                        db.insertWithOnConflict(TABLE_BEACONS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                    }
                    if(!next)
                    isTableUpdated = true;
                } catch (JSONException e) {
                    // One entry lacking a required key ends the whole loop. Rows written before it
                    // stay, and isTableUpdated is not set.
                    MSLogger.error("13");
                } catch (SQLiteDatabaseLockedException e){
                    // database busy: retry the insert after a short pause
                    Looper.prepare();
                    Handler pauseHandler = new Handler();
                    pauseHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The retry starts another new thread and re-inserts the whole
                                // page from its first entry. Rows already written are replaced by
                                // ID, so nothing is duplicated.
                                insertBeacons(beaconsJson,next);
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                            // Quitting ends Looper.loop below, so this thread can reach finally
                            // and finish.
                            Looper.myLooper().quit();
                        }
                    }, 200);
                    // The thread waits here for its retry, then ends.
                    Looper.loop();
                } catch (Exception e) {
                    // Any other failure is only printed, and the page is not retried.
                    e.printStackTrace();
                } finally {
                    // Closes only when this was the last counted user of the database, also after
                    // a bad entry or a busy database.
                    if (db != null) {
                        mInstance.releaseDatabase(db);
                    }
                }
            }
        };
        Thread thread = new Thread(runnable);
        thread.start();
    }

    /**
     * Always returns a beacon. When no row matches, only the uuid, major and minor passed in are
     * set. The query filters on major and minor alone; the uuid argument is used only for the
     * returned object.
     */
    public MSBeacon getBeaconFromMajorMinor(UUID uuid,int major,int minor){
        SQLiteDatabase db = mInstance.openReadableDatabase();
        String selectQuery = "SELECT  * FROM "+ TABLE_BEACONS +" WHERE "+ BEACON_MAJOR +" = "+major+" AND "+ BEACON_MINOR +" = "+minor;
        Cursor c = db.rawQuery(selectQuery, null);
        MSBeacon msBeacon = new MSBeacon(uuid,major,minor);


        // Only the first matching row is used if several share this major/minor.
        if(c.moveToFirst()){

            msBeacon.setName(c.getString(c.getColumnIndex(BEACON_NAME)));
            msBeacon.setId(c.getInt(c.getColumnIndex(BEACON_ID)));
            msBeacon.setTemperature(c.getInt(c.getColumnIndex(BEACON_TEMPERATURE)));
            msBeacon.setBattery(c.getInt(c.getColumnIndex(BEACON_BATTERY)));
            msBeacon.setAdvertisingInterval(c.getInt(c.getColumnIndex(BEACON_ADVERISING_INTERVAL)));
            msBeacon.setTxPower(c.getInt(c.getColumnIndex(BEACON_TXPOWER)));
            msBeacon.setSerialNumber(c.getString(c.getColumnIndex(BEACON_SERIAL_NO)));
            msBeacon.setEddystoneUrl(c.getString(c.getColumnIndex(BEACON_EDDYURL)));
            msBeacon.setLatitude(c.getDouble(c.getColumnIndex(BEACON_LATITUDE)));
            msBeacon.setLongitude(c.getDouble(c.getColumnIndex(BEACON_LONGITUDE)));
            msBeacon.setPlaceId(c.getInt(c.getColumnIndex(BEACON_PLACE)));
            msBeacon.setPlaceName(c.getString(c.getColumnIndex(BEACON_PLACE_NAME)));
            msBeacon.setNID(c.getString(c.getColumnIndex(BEACON_EDDYNID)));
            msBeacon.setBID(c.getString(c.getColumnIndex(BEACON_EDDYBID)));
            msBeacon.setKitType(c.getString(c.getColumnIndex(BEACON_KIT_TYPE)));
            msBeacon.setBeaconMeta(c.getString(c.getColumnIndex(BEACON_META)));
            msBeacon.setOrganization(c.getInt(c.getColumnIndex(BEACON_ORGANIZATION)));

            // Splitting "" without a limit gives [""], whose empty entry is skipped, so a beacon
            // with no tags gets empty lists. The names use limit -1 so that trailing empty names
            // are kept. For example, "a," gives ["a",""] rather than ["a"], so tag_names has an
            // entry for every index of tags.
            String  tags[] = c.getString(c.getColumnIndex(BEACON_TAGS)).split(",");
            String  tag_names[] = c.getString(c.getColumnIndex(BEACON_TAGS_NAMES)).split(",", -1);
            ArrayList<Integer> associatedTags = new ArrayList<>();
            ArrayList<String> associatedTagNames = new ArrayList<>();
                // Empty ids and empty names are skipped separately, so the two lists can differ in
                // length.
                for (int tag = 0; tag < tags.length; tag++) {
                    if(tags[tag].length() > 0)
                        associatedTags.add(Integer.parseInt(tags[tag]));
                    if(tag_names[tag].length() > 0)
                        associatedTagNames.add(tag_names[tag]);
                }

            msBeacon.setTagIDs(associatedTags);
            msBeacon.setTags(associatedTagNames);
            msBeacon.setBeaconState(c.getString(c.getColumnIndex(BEACON_STATE)));

        }
        c.close();
        // Called after the cursor is closed. The database itself closes only if this was the last
        // counted user.
        mInstance.releaseDatabase(db);
        return msBeacon;
    }
    /**
     * An organization of -1 returns beacons from every organization; any other value filters on
     * ORG. An empty table gives an empty list.
     */
    public ArrayList<MSBeacon> getBeacons(long organization) {
        ArrayList<MSBeacon> fetchedBeacons = new ArrayList<>();
        SQLiteDatabase db = mInstance.openReadableDatabase();
        String selectQuery;
        if(organization != -1L) {
            selectQuery = "SELECT  * FROM "+ TABLE_BEACONS +" WHERE ORG = " + organization;
        }
        else {
            selectQuery = "SELECT  * FROM "+ TABLE_BEACONS;
        }
        Cursor c = db.rawQuery(selectQuery, null);
        if (c.moveToFirst()) {
            do {
                String uuid = c.getString(c.getColumnIndex(BEACON_UUID));
                int major = c.getInt(c.getColumnIndex(BEACON_MAJOR));
                int minor = c.getInt(c.getColumnIndex(BEACON_MINOR));
                // The UUID is rebuilt from the stored text, and a value that is not in UUID form
                // throws IllegalArgumentException.
                MSBeacon msBeacon = new
                MSBeacon(UUID.fromString(uuid), major,minor );
                msBeacon.setId(c.getInt(c.getColumnIndex(BEACON_ID)));
                msBeacon.setName(c.getString(c.getColumnIndex(BEACON_NAME)));
                msBeacon.setTemperature(c.getInt(c.getColumnIndex(BEACON_TEMPERATURE)));
                msBeacon.setBattery(c.getInt(c.getColumnIndex(BEACON_BATTERY)));
                msBeacon.setAdvertisingInterval(c.getInt(c.getColumnIndex(BEACON_ADVERISING_INTERVAL)));
                msBeacon.setTxPower(c.getInt(c.getColumnIndex(BEACON_TXPOWER)));
                msBeacon.setSerialNumber(c.getString(c.getColumnIndex(BEACON_SERIAL_NO)));
                msBeacon.setEddystoneUrl(c.getString(c.getColumnIndex(BEACON_EDDYURL)));
                msBeacon.setLatitude(c.getDouble(c.getColumnIndex(BEACON_LATITUDE)));
                msBeacon.setLongitude(c.getDouble(c.getColumnIndex(BEACON_LONGITUDE)));
                msBeacon.setPlaceId(c.getInt(c.getColumnIndex(BEACON_PLACE)));
                msBeacon.setPlaceName(c.getString(c.getColumnIndex(BEACON_PLACE_NAME)));
                msBeacon.setBID(c.getString(c.getColumnIndex(BEACON_EDDYBID)));
                msBeacon.setNID(c.getString(c.getColumnIndex(BEACON_EDDYNID)));
                msBeacon.setKitType(c.getString(c.getColumnIndex(BEACON_KIT_TYPE)));
                msBeacon.setBeaconMeta(c.getString(c.getColumnIndex(BEACON_META)));
                msBeacon.setOrganization(c.getInt(c.getColumnIndex(BEACON_ORGANIZATION)));

                // Same tag decoding as in getBeaconFromMajorMinor: empty entries are skipped, and
                // names keep trailing blanks so their indexes line up with the ids.
                String  tags[] = c.getString(c.getColumnIndex(BEACON_TAGS)).split(",");
                String  tag_names[] = c.getString(c.getColumnIndex(BEACON_TAGS_NAMES)).split(",", -1);
                ArrayList<Integer> associatedTags = new ArrayList<>();
                ArrayList<String> associatedTagNames = new ArrayList<>();
                for (int tag = 0; tag < tags.length; tag++) {
                    if(tags[tag].length() > 0)
                    associatedTags.add(Integer.parseInt(tags[tag]));
                    if(tag_names[tag].length() > 0)
                        associatedTagNames.add(tag_names[tag]);
                }

                msBeacon.setTagIDs(associatedTags);
                msBeacon.setTags(associatedTagNames);
                msBeacon.setBeaconState(c.getString(c.getColumnIndex(BEACON_STATE)));
                fetchedBeacons.add(msBeacon);
            } while (c.moveToNext());
        }
        c.close();
        mInstance.releaseDatabase(db);
        return fetchedBeacons;
    }

    /**
     * Returns null when no row has this ID. Unlike getBeaconFromMajorMinor, the UUID comes from
     * the stored row.
     */
    public MSBeacon getBeaconByID(int id) {

        SQLiteDatabase db = mInstance.openReadableDatabase();
        String selectQuery = "SELECT  * FROM "+ TABLE_BEACONS +" WHERE ID = " + id ;
        Cursor c = db.rawQuery(selectQuery, null);
        MSBeacon msBeacon = null;
        if (c.moveToFirst()) {
                String uuid = c.getString(c.getColumnIndex(BEACON_UUID));
                int major = c.getInt(c.getColumnIndex(BEACON_MAJOR));
                int minor = c.getInt(c.getColumnIndex(BEACON_MINOR));
                msBeacon = new MSBeacon(UUID.fromString(uuid), major,minor );
                msBeacon.setName(c.getString(c.getColumnIndex(BEACON_NAME)));
                msBeacon.setId(c.getInt(c.getColumnIndex(BEACON_ID)));
                msBeacon.setTemperature(c.getInt(c.getColumnIndex(BEACON_TEMPERATURE)));
                msBeacon.setBattery(c.getInt(c.getColumnIndex(BEACON_BATTERY)));
                msBeacon.setAdvertisingInterval(c.getInt(c.getColumnIndex(BEACON_ADVERISING_INTERVAL)));
                msBeacon.setTxPower(c.getInt(c.getColumnIndex(BEACON_TXPOWER)));
                msBeacon.setSerialNumber(c.getString(c.getColumnIndex(BEACON_SERIAL_NO)));
                msBeacon.setEddystoneUrl(c.getString(c.getColumnIndex(BEACON_EDDYURL)));
                msBeacon.setLatitude(c.getDouble(c.getColumnIndex(BEACON_LATITUDE)));
                msBeacon.setLongitude(c.getDouble(c.getColumnIndex(BEACON_LONGITUDE)));
                msBeacon.setPlaceId(c.getInt(c.getColumnIndex(BEACON_PLACE)));
                msBeacon.setPlaceName(c.getString(c.getColumnIndex(BEACON_PLACE_NAME)));
                msBeacon.setNID(c.getString(c.getColumnIndex(BEACON_EDDYNID)));
                msBeacon.setBID(c.getString(c.getColumnIndex(BEACON_EDDYBID)));
                msBeacon.setKitType(c.getString(c.getColumnIndex(BEACON_KIT_TYPE)));
                msBeacon.setBeaconMeta(c.getString(c.getColumnIndex(BEACON_META)));
                msBeacon.setOrganization(c.getInt(c.getColumnIndex(BEACON_ORGANIZATION)));

                String  tags[] = c.getString(c.getColumnIndex(BEACON_TAGS)).split(",");
                String  tag_names[] = c.getString(c.getColumnIndex(BEACON_TAGS_NAMES)).split(",", -1);
                ArrayList<Integer> associatedTags = new ArrayList<>();
                ArrayList<String> associatedTagNames = new ArrayList<>();
                for (int tag = 0; tag < tags.length; tag++) {
                    if(tags[tag].length() > 0)
                        associatedTags.add(Integer.parseInt(tags[tag]));
                    if(tag_names[tag].length() > 0)
                        associatedTagNames.add(tag_names[tag]);
                }

                msBeacon.setTagIDs(associatedTags);
                msBeacon.setTags(associatedTagNames);
                msBeacon.setBeaconState(c.getString(c.getColumnIndex(BEACON_STATE)));

        }
        c.close();
        mInstance.releaseDatabase(db);
        return msBeacon;
    }

    public void deleteTable(){
        // Uses getWritableDatabase directly instead of the counted open/release pair, so it
        // neither counts nor closes the connection.
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(BeaconsDB.DELETE_TABLE);
    }


}
