/*
 * Drives a single direct beacon connection through static state. connectToBeacon picks the MINEW
 * or SENSORO branch from the serial number, starts that library's manager and builds the matching
 * connection object. writeToBeacon, factoryResetBeacon and disconnectFromBeacon then dispatch on
 * beaconType to that object. postToServer sends the new values with a PUT and, depending on the
 * reply, disconnects or reverts the beacon before reporting through
 * Velbevo.beaconConnectionListener. connectToBeacon must run first, because switching on a null
 * beaconType throws NullPointerException.
 */
package com.zensadex.velbevo;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.melrelix.beaconplus.sdk.MTCentralManager;
import com.zensadex.velbevo.core.ErrorCodes;
import com.zensadex.velbevo.core.MSException;
import com.zensadex.velbevo.interfaces.BeaconConnectionListener;
import com.zensadex.velbevo.models.MBeacon;
import com.zensadex.velbevo.utils.MSConstants;
import com.zensadex.velbevo.utils.MSSharedPreference;
import com.zensadex.velbevo.utils.VolleySingleton;
import com.sensoro.beacon.kit.constants.AdvertisingInterval;
import com.sensoro.beacon.kit.constants.TransmitPower;
import com.sensoro.cloud.SensoroManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * BeaconConnection
 * <p>
 * Class to handle all direct connections between the app and the beacon
 * <p>
 * There are two classes, MinewConnection which handles all connections with Minew beacons
 * and SensoroConnection to handle Sensoro beacons
 */

public class BeaconConnection {

    /**
     * Assigned by setUpMinew and setUpSensoro, and replaced on every setup call.
     */
    static MTCentralManager minewManager;
    static SensoroManager sensoroManager;

    private static SensoroConnection sensoroConnection;
    private static MinewConnection minewConnection;

    /**
     * Chooses which connection object the dispatch methods use. It is assigned only in
     * connectToBeacon, and a connection of the other type left from an earlier call is ignored.
     */
    static BeaconConnectionListener.BeaconType beaconType;

    /**
     * Captured by connectToBeacon and used later by postToServer for the request queue, the stored
     * token and the organization query.
     */
    private static Context mContext;
    private static int orgId;

    /**
     *  connectToBeacon sets up the beacon library matching the beacon's serial number
     *  (via setUpSensoro/setUpMinew) and creates the MinewConnection/SensoroConnection
     *  that handles the connection to the beacon.
     */
    public static void connectToBeacon(Context context, BeaconConnectionListener listener, MBeacon mBeacon, String mCurrentAuthKey) {
        mContext = context;
        // Narrowed to int here. postToServer puts this value into the request's organization
        // query.
        orgId = (int)mBeacon.getOrganization();

        // Replaces any earlier listener. postToServer reports its result through this static
        // field.
        Velbevo.beaconConnectionListener = listener;

        // Only serials beginning with this prefix take the MINEW branch. Every other serial is
        // treated as SENSORO.
        if (mBeacon.getSerialNumber().startsWith("AC23")) {
            beaconType = BeaconConnectionListener.BeaconType.MINEW;
            setUpMinew(context);
            minewConnection = new MinewConnection(mBeacon, mCurrentAuthKey);
        } else {
            beaconType = BeaconConnectionListener.BeaconType.SENSORO;
            setUpSensoro(context);
            sensoroConnection = new SensoroConnection(context, mBeacon, mCurrentAuthKey);
        }
    }

    /**
     * Calls setNewBeaconValues in the appropriate connection
     */

    public static void writeToBeacon(String newBeaconName, int newBeaconTxPower, int newBeaconAdInt, int hardwareType) {
        // Writes are skipped without notice when no connection exists or it is not connected yet.
        // hardwareType is set before the write is issued.
        switch (beaconType) {
            case MINEW:
                if (minewConnection != null && minewConnection.beaconConnected) {
                    minewConnection.hardwareType = hardwareType;
                    // newBeaconTxPower and newBeaconAdInt are indexes into the Constants tables,
                    // not raw values. For example, 6 gives 0 and 2 gives 300. They must stay
                    // within 0..7 and 0..12.
                    minewConnection.setNewBeaconValues(newBeaconName, Constants.TX_POWER_VALUES[newBeaconTxPower],
                            (int)Constants.ADV_INT_VALUES[newBeaconAdInt]);
                }
                break;
            case SENSORO:
                if (sensoroConnection != null && sensoroConnection.beaconConnected) {
                    sensoroConnection.hardwareType = hardwareType;
                    // Here the power index is shifted by CORRECTION_INDEX, so index 2 asks the
                    // library for level 6. The interval index is passed unchanged.
                    sensoroConnection.setNewBeaconValues(newBeaconName, TransmitPower.getTransmitPower(newBeaconTxPower + Constants.CORRECTION_INDEX),
                            AdvertisingInterval.getAdvertisingInterval(newBeaconAdInt), true);
                }
                break;
        }

    }

    /**
     * Disconnects from the beacon
     */
    public static void disconnectFromBeacon() {
        // Unlike the other dispatchers, this does not require beaconConnected, so it also runs
        // while the connection has not reported connected.
        switch (beaconType) {
            case MINEW:
                if (minewConnection != null) {
                    minewConnection.disconnect();
                }
                break;
            case SENSORO:
                if (sensoroConnection != null) {
                    sensoroConnection.disconnectFromBeacon();
                }
        }
    }

    /**
     * Factory resets the connected beacon
     *
     */
    public static void factoryResetBeacon(int hardwareType) {
        switch (beaconType) {
            case MINEW:
                if (minewConnection != null && minewConnection.beaconConnected) {
                    minewConnection.hardwareType = hardwareType;
                    minewConnection.resetBeacon();
                }
                break;
            case SENSORO:
                if (sensoroConnection != null && sensoroConnection.beaconConnected) {
                    sensoroConnection.hardwareType = hardwareType;
                    sensoroConnection.resetBeacon();
                }
                break;
        }
    }

    /**
     * Called only from postToServer's error path, so a beacon whose new values the server rejected
     * is asked to revert its settings while still connected.
     */
    private static void revert() {
        switch (beaconType) {
            case MINEW:
                if (minewConnection != null && minewConnection.beaconConnected) {
                    minewConnection.revertBeaconSettings();
                }
                break;
            case SENSORO:
                if (sensoroConnection != null && sensoroConnection.beaconConnected) {
                    sensoroConnection.revertBeaconSettings();
                }
                break;
        }
    }

    //region Setup/Service start
    private static void setUpSensoro(Context context) {
        sensoroManager = SensoroManager.getInstance(context);
        // Six seconds, given in milliseconds.
        sensoroManager.setForegroundScanPeriod(6 * 1000L);

        // When Bluetooth is off, the manager is obtained but its service is not started. A failure
        // to start is only printed, so connectToBeacon still creates the connection object.
        if (sensoroManager.isBluetoothEnabled()) {
            sensoroManager.setCloudServiceEnable(false);

            try {
                sensoroManager.startService();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static void setUpMinew(Context context) {
        minewManager = MTCentralManager.getInstance(context);

        // The service and scan are started on every MINEW connection, whether or not Bluetooth is
        // on.
        minewManager.startService();
        minewManager.startScan();
    }
    //endregion

    static void postToServer(JSONObject postjson, int beaconId) {

        Log.d("Beacon Connection", "Posting to the server");

        // beaconId and the orgId from the last connectToBeacon go into the path and query. For
        // example, beaconId 12 and orgId 5 give a path ending in 12/ and organization=5.
        String url = "https://api.example/api/2.0/beacons/" + beaconId + "/?organization=" + orgId;
        JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.PUT, url, postjson,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // On success, the beacon is disconnected before the listener is told, with
                        // null meaning no error.
                        disconnectFromBeacon();
                        Velbevo.beaconConnectionListener.onPostComplete(null);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On failure, the beacon settings are reverted first and then SERVER_ERROR
                        // is reported.
                        revert();
                        Velbevo.beaconConnectionListener.onPostComplete(new MSException("Failed to post values to the server", ErrorCodes.SERVER_ERROR));
                    }
                }
        ) {
            @Override
            public Map<String,String> getHeaders() throws AuthFailureError {
                // Built on each call from the token stored by Velbevo.initialize. If none is
                // stored, the header carries an empty token.
                Map<String, String> headers = new HashMap<>();
                String token = MSSharedPreference.getString(mContext, MSConstants.DEVELOPER_TOKEN, "");
                headers.put("Authorization", "Token " + token);
                return headers;
            }
        };

        // The request runs through the shared Volley queue, so this method returns without waiting
        // for the reply.
        VolleySingleton.getInstance(mContext).addToRequestQueue(postRequest);
    }

}
