/*
 * Records beacon analytics events in a local database and uploads them to a server on a fixed
 * timer. The constructor sets up a Google Play services location client and starts the upload
 * timer; the client's callbacks keep mCurrentLocation current. Each logEvent call picks or creates
 * a header row stamped with location and device data. It then inserts an event row linked to that
 * header, with a session id kept in shared preferences. Each timer pass walks the headers and
 * sends one POST per header, built from the database.
 */
package com.zensadex.velbevo;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.zensadex.velbevo.DB.AnalyticsDB;
import com.zensadex.velbevo.core.ErrorCodes;
import com.zensadex.velbevo.core.MSException;
import com.zensadex.velbevo.models.MSBeacon;
import com.zensadex.velbevo.utils.VelbevoValues;
import com.zensadex.velbevo.utils.MSReachability;
import com.zensadex.velbevo.utils.MSConstants;
import com.zensadex.velbevo.utils.MSSharedPreference;
import com.zensadex.velbevo.utils.SerializableInterface;
import com.zensadex.velbevo.utils.UrlConnectionBuilder;

import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONObject;

public class MSAnalytics implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    public static final String TAG = MSAnalytics.class.getSimpleName();
    /**
     * A header takes at most this many events; getHeaderForLatestEvent opens a new header once the
     * latest one holds 10.
     */
    private static final int MAX_EVENTS_ATTACHED_TO_HEADER = 10;
    /**
     * Static, so logEvent calls from every instance of this class are serialized against one
     * another while choosing a header and inserting the event.
     */
    private static final Object lock = new Object();
    private Context mContext;
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    /**
     * Null until onConnected or onLocationChanged supplies a fix. It is written from location
     * callbacks and read when events and headers are stored.
     */
    private Location mCurrentLocation;
    /**
     * Kept so stopPosting can cancel the upload schedule.
     */
    private Timer timer;

    /**
     * Order matters: the request object must exist before connect, because onConnected starts
     * location updates with it. The timer starts last, and its first run is immediate.
     */
    public MSAnalytics(Context context) {
        mContext = context;

        // No location until the first fix
        initializeLocationObject();

        // Check if Location Services is enabled or not
        requestLocationEnabling();

        // Building the GoogleApi client
        buildGoogleApiClient();

        // Create location request object
        createLocationRequest();

        // Connecting is asynchronous; onConnected later sets the location.
        mGoogleApiClient.connect();

        // A timer that posts data to server periodically
        postAnalyticsToServer();
    }

    /**
     * No location is known before the first fix
     */
    private void initializeLocationObject() {
        // Headers store zeros and session checks go by time alone until the first fix arrives,
        // instead of taking 0,0 for a position.
        mCurrentLocation = null;
    }

    /**
     * Checks whether any location provider is enabled and logs it if none is.
     */
    private void requestLocationEnabling() {
        /** Check if Location Services is enabled or not.
         *  If neither GPS nor network provider is enabled, log it.**/
        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        assert locationManager != null;
        boolean gps_enabled;
        boolean network_enabled;
        gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // The exception is built only when both providers are off. It is caught at once, so
        // construction continues and the condition only reaches the debug log.
        if (!(gps_enabled || network_enabled)) {
            try {
                throw new MSException(MSConstants.ERROR_LOCATION_SERVICES, ErrorCodes.LOCATION_SERVICES_NOT_FOUND);
            } catch (MSException e) {
                Log.d(TAG, "Location services not found");
            }
        }
    }

    /**
     * Registers this object for connection and failure callbacks, so onConnected and
     * onConnectionFailed run on this instance once connect is called.
     */
    private synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(mContext)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    private void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        // Intervals are in milliseconds: updates come about every 30 seconds, but are accepted as
        // often as every 5 seconds when other apps request faster updates.
        mLocationRequest.setInterval(30000);
        mLocationRequest.setFastestInterval(5000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
    }

    /**
     * Inserts the event into the Events table of the Database, attached to the latest header
     * (a new header is created if needed).
     */
    void logEvent(final String eventType, final HashMap<String, String> eventDictionary, final MSBeacon beacon) {

        // Holding the lock across both steps keeps two concurrent events from each seeing a full
        // header and each creating a new one. Any exception, such as one from a null beacon, is
        // printed and the event is dropped.
        synchronized (lock) {

            try {
                long headerId = getHeaderForLatestEvent();
                insertEventInDB(eventType, eventDictionary, beacon, headerId);

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Returns the header the next event should join; a header id of 0 stands for no header.
     * Example: if latest header 5 holds 10 events, then 10 >= 10, so a new header is inserted and
     * its id, read back as the latest, is returned. If it holds 3 events and is not old, 5 is
     * returned.
     */
    private long getHeaderForLatestEvent() {
        long headerId = AnalyticsDB.getInstance(mContext).getLatestHeader();

        boolean isHeaderOld = true;
        long numEvents = 0;
        boolean empty;
        if (headerId != 0) {
            numEvents = AnalyticsDB.getInstance(mContext).numberOfEventsInHeader(headerId);
            isHeaderOld = AnalyticsDB.getInstance(mContext).checkIfHeaderIsOld(headerId);
        }
        empty = headerId == 0;

        if (empty || numEvents >= MAX_EVENTS_ATTACHED_TO_HEADER || isHeaderOld) {
            insertHeaderInDB();
            // The id is re-read from the database after the insert, so it is whatever
            // getLatestHeader now reports.
            headerId = AnalyticsDB.getInstance(mContext).getLatestHeader();
        }
        return headerId;
    }

    /**
     * Reuses the stored session id unless more than 15 minutes have passed since the last event,
     * or the device has moved beyond ANALYTICS_SESSION_DISTANCE from the last stored position.
     * Either way, the chosen id, the current time and, when known, the position are written back,
     * so every call also renews the session.
     */
    private String getSessionId() {
        String sessionId;
        if (MSSharedPreference.getString(mContext, MSConstants.LAST_SESSION_KEY, "").equals("")) {
            sessionId = UUID.randomUUID().toString();

        } else {
            // Check if it is a new session or not
            UUID oldUUid = UUID.fromString(MSSharedPreference.getString(mContext, MSConstants.LAST_SESSION_KEY, ""));
            // Missing values default to 0. A missing time makes the session look expired, and a
            // missing position is measured from latitude 0, longitude 0.
            long oldEventTime = MSSharedPreference.getLong(mContext, MSConstants.LAST_EVENT_TIME_KEY, 0);
            float oldLat = MSSharedPreference.getFloat(mContext, MSConstants.LAST_EVENT_LOCATION_LAT_KEY, 0);
            float oldLong = MSSharedPreference.getFloat(mContext, MSConstants.LAST_EVENT_LOCATION_LONG_KEY, 0);

            float distanceInMeters;
            Location oldLocation = new Location("");
            oldLocation.setLatitude(oldLat);
            oldLocation.setLongitude(oldLong);
            // Used as the distance when there is no current fix; whether it alone starts a new
            // session depends on how it compares with ANALYTICS_SESSION_DISTANCE.
            distanceInMeters = 999;
            if (mCurrentLocation != null) {
                distanceInMeters = mCurrentLocation.distanceTo(oldLocation);
            }

            boolean sessionExpired;

            // Session expires after 15 minutes
            sessionExpired = (System.currentTimeMillis() - oldEventTime) > 900000L;
            if (sessionExpired || distanceInMeters > MSConstants.ANALYTICS_SESSION_DISTANCE) {
                sessionId = UUID.randomUUID().toString();

            } else {
                sessionId = oldUUid.toString();
            }
        }

        MSSharedPreference.put(mContext, MSConstants.LAST_SESSION_KEY, sessionId);
        MSSharedPreference.put(mContext, MSConstants.LAST_EVENT_TIME_KEY, System.currentTimeMillis());
        if (mCurrentLocation != null) {
            // Stored as float, so the saved position carries less precision than the double-valued
            // fix.
            MSSharedPreference.put(mContext, MSConstants.LAST_EVENT_LOCATION_LAT_KEY, (float) mCurrentLocation.getLatitude());
            MSSharedPreference.put(mContext, MSConstants.LAST_EVENT_LOCATION_LONG_KEY, (float) mCurrentLocation.getLongitude());
        }

        return sessionId;

    }

    /**
     * Returns the stored session id with its dashes removed, creating and saving a new UUID only
     * if none is stored. Example: 123e4567-e89b-12d3-a456-426614174000 becomes
     * 123e4567e89b12d3a456426614174000.
     */
    private String getRegionSessionID() {
        String sessionId = MSSharedPreference.getString(mContext, MSConstants.LAST_SESSION_KEY, "");
        if (sessionId.equals("")) {
            sessionId = UUID.randomUUID().toString();
            MSSharedPreference.put(mContext, MSConstants.LAST_SESSION_KEY, sessionId);
        }
        sessionId = sessionId.replace("-", "");
        return sessionId;

    }

    private void insertEventInDB(String eventType, HashMap<String, String> eventDictionary, MSBeacon beacon, long headerId) {

        //Insert into Events DB
        SQLiteDatabase mDb = AnalyticsDB.getInstance(mContext).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("time", (System.currentTimeMillis()));
        values.put("organization", beacon.getOrganization());
        values.put("eventType", eventType);
        values.put("beaconKey", beacon.getBeaconKey().toLowerCase());
        values.put("beaconId", beacon.getId());

        String sessionId = getSessionId();
        values.put("sessionId", sessionId);
        // Called after getSessionId has saved its id, so this is that same session id without
        // dashes.
        String regionSessionID = getRegionSessionID();
        values.put("regionSessionId", regionSessionID);
        values.put("sessionId", getSessionId());

        // The event map is stored as one serialized byte blob rather than as separate columns.
        byte[] eventDictionaryBytes = SerializableInterface.serialize(eventDictionary);
        values.put("eventInfo", eventDictionaryBytes);
        // Links the event to the header chosen under the lock in logEvent.
        values.put("headerId", headerId);
        mDb.insert(AnalyticsDB.TABLE_EVENTS, null, values);

        mDb.close();
    }

    private void insertHeaderInDB() {
        //Insert into Headers DB
        SQLiteDatabase mDb = AnalyticsDB.getInstance(mContext).getWritableDatabase();

        ContentValues values = new ContentValues();
        // Without a fix, the header records zeros for accuracy, latitude and longitude.
        if (mCurrentLocation != null) {
            values.put("locAccuracy", mCurrentLocation.getAccuracy());
            values.put("latitude", mCurrentLocation.getLatitude());
            values.put("longitude", mCurrentLocation.getLongitude());
        } else {
            values.put("locAccuracy", 0);
            values.put("latitude", 0);
            values.put("longitude", 0);
        }

        values.put("deviceInfo", getDeviceName());
        values.put("qos", (MSReachability.getNetworkInfo(mContext)).toLowerCase());
        values.put("sdk", BuildConfig.VERSION_NAME);
        values.put("vendorId", getDeviceID());
        values.put("osVersion", Build.VERSION.SDK_INT);
        // The organization comes from the Velbevo singleton, not from the beacon as it does for
        // events.
        values.put("organization", Velbevo.getInstance().getOrgId());
        values.put("eventLogVersion", MSConstants.EVENT_LOG_VERSION);
        values.put("created", new Date().getTime());
        mDb.insert(AnalyticsDB.TABLE_HEADERS, null, values);

        mDb.close();

    }

    /**
     * Returns the Settings.Secure ANDROID_ID, which is stored as the header's vendorId.
     */
    private String getDeviceID() {
        return Settings.Secure.getString(mContext.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    private String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids repeating the maker: manufacturer Maker with model Maker Z1 gives Maker Z1, and
        // model Z1 also gives Maker Z1.
        if (model.startsWith(manufacturer))
            return model;
        else
            return manufacturer + " " + model;
    }

    /**
     * Posts the analytics data to the server periodically. Only if the database has been modified
     * does it enter a loop posting one packet per header to the server.
     */

    private void postAnalyticsToServer() {
        // Created on the constructing thread and bound to its Looper, so each tick's database and
        // network work is handed from the Timer thread to that thread. The constructor therefore
        // needs a thread with a Looper.
        final Handler handler = new Handler();
        timer = new Timer();
        TimerTask doAsynchronousTask = new TimerTask() {


            @Override
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        try {

                            // Skips the whole pass when the database reports no change.
                            if (AnalyticsDB.getInstance(mContext).isDatabaseModified()) {
                            Cursor headerCursor = AnalyticsDB.getInstance(mContext).getHeaders();

                                if (headerCursor != null && headerCursor.getCount() > 0) {
                                headerCursor.moveToFirst();

                                // Each header yields one packet and one POST, and the header id is
                                // passed along with the request.
                                while (!headerCursor.isAfterLast()) {

                                    JSONObject postParameters;
                                    postParameters = AnalyticsDB.getInstance(mContext).getAnalyticsPacket(headerCursor);
                                    // A null packet ends this pass; remaining headers wait for a
                                    // later tick. The cursor and database are closed below.
                                    if (postParameters == null) {
                                        break;
                                    }

                                    String postUrl = "https://events.example/api/2.0/eventlogger/";
                                    int requestCode = MSConstants.VolleyRequests.ANALYTICS_POST;
                                    String method = "POST";
                                    // Read from the id column of the current header row.
                                    long headerId = headerCursor.getLong(headerCursor.getColumnIndex("id"));
                                    UrlConnectionBuilder urlConnectionBuilder = new UrlConnectionBuilder(mContext);
                                    urlConnectionBuilder.setRequestCode(requestCode)
                                            .setRequestType(method)
                                            .setUrl(postUrl)
                                            .setJsonObject(postParameters)
                                            .setHeaderID(headerId)
                                            .request();
                                    headerCursor.moveToNext();
                                }
                                headerCursor.close();
                                // Closed after the pass, whether the loop finished or stopped at a
                                // null packet.
                                AnalyticsDB.getInstance(mContext).close();
                                } else if (headerCursor != null) {
                                    headerCursor.close();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        };
        // Example: an analyticsPostInterval of 60 gives a period of 60,000 ms.
        timer.schedule(doAsynchronousTask, 0, VelbevoValues.analyticsPostInterval * 1000);//start at once, then repeat every analyticsPostInterval seconds
    }

    /**
     * Stops the periodic posting; events still stored are posted by the next instance.
     */
    void stopPosting() {
        // Stops future ticks only; a pass already posted to the handler still runs, and this
        // instance does not schedule posting again.
        timer.cancel();
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Either fine or coarse permission is enough. Without both, the location stays
        // unknown and no updates are requested.
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // getLastLocation may return null when no fix is cached, which leaves the location
            // unknown until onLocationChanged delivers one.
            mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            startLocationUpdates();
        }
    }

    private void startLocationUpdates() {
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Updates follow mLocationRequest and arrive in onLocationChanged on this instance.
            LocationServices.FusedLocationApi.requestLocationUpdates(
                    mGoogleApiClient, mLocationRequest, this);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Only logs the error code. The location stays as it was, so headers keep falling back to
        // zeros if no fix was ever received.
        Log.v("Connection failed", connectionResult.getErrorCode() + "");
    }

    @Override
    public void onLocationChanged(Location location) {
        // Each fix replaces the previous one and is used by the next header and the next session
        // check.
        mCurrentLocation = location;
    }
}
