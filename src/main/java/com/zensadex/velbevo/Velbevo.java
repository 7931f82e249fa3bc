/*
 * Serves as the SDK's singleton entry point. initialize stores the developer token and optional
 * organization in shared preferences and creates the one instance after checking location
 * permissions and Bluetooth LE support. It then starts beacon and rule sync requests and posts
 * pending webhooks. With the MSErrorListener overloads, an internal sync listener starts scanning
 * whatever the sync outcome; the MSSyncListener overloads leave that to the caller. Scanning means
 * starting or stopping MSBLEService, and the instance keeps the filters, webhook extras,
 * callbacks, power mode and latch bias set through its setters.
 */
package com.zensadex.velbevo;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.RequiresPermission;
import android.support.v4.content.ContextCompat;

import com.zensadex.velbevo.DB.BeaconsDB;
import com.zensadex.velbevo.DB.MasterDBHelper;
import com.zensadex.velbevo.core.ErrorCodes;
import com.zensadex.velbevo.core.MSException;
import com.zensadex.velbevo.interfaces.BeaconConnectionListener;
import com.zensadex.velbevo.interfaces.BeaconScannerCallbacks;
import com.zensadex.velbevo.interfaces.VelbevoNotification;
import com.zensadex.velbevo.interfaces.MSErrorListener;
import com.zensadex.velbevo.interfaces.MSSyncListener;
import com.zensadex.velbevo.interfaces.SingleBeaconCallback;
import com.zensadex.velbevo.models.MBeacon;
import com.zensadex.velbevo.models.MSBeacon;
import com.zensadex.velbevo.scanner.PowerMode;
import com.zensadex.velbevo.utils.LatchLatency;
import com.zensadex.velbevo.scanner.utils.MSLogger;
import com.zensadex.velbevo.utils.MSConstants;
import com.zensadex.velbevo.utils.MSSharedPreference;
import com.zensadex.velbevo.utils.UrlConnectionBuilder;
import com.zensadex.velbevo.utils.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Velbevo {

    /**
     * Created at most once, by the first initialize whose constructor checks pass. Later
     * initialize calls reuse it.
     */
    private static Velbevo velbevo;
    /**
     * Static and overwritten by each initialize call, so every method uses the context passed most
     * recently.
     */
    private static Context mContext;
    /**
     * Built lazily by getServiceIntent so that start and stop target the same service intent.
     */
    private Intent mBLEServiceIntent;
    BeaconScannerCallbacks beaconScannerCallbacks = null;
    VelbevoNotification velbevoNotification = null;
    private HashMap<String, String> additionalWebhookValues = new HashMap<>();
    /**
     * Starts at the MEDIUM latch latency value and changes only through setLatchLatency.
     */
    int bias = LatchLatency.MEDIUM.getValue();
    SingleBeaconCallback singleBeaconCallback = null;
    /**
     * Paired with singleBeaconCallback. setSingleBeaconCallback replaces both together.
     */
    String singleBeaconCallbackKey = null;
    PowerMode powerMode = PowerMode.BALANCED;
    /**
     * Static so that BeaconConnection can set it in connectToBeacon and read it from its request
     * callbacks without an instance.
     */
    static BeaconConnectionListener beaconConnectionListener;

    /**
     * filter key-value pairs for attributes and tags
     */
    private HashMap<String, String> filters = new HashMap<>();

    /**
     *
     * @throws MSException when device does not support Bluetooth LE
     */
    private Velbevo() throws MSException {
        // Both fine and coarse location must be granted. Missing either throws the unchecked
        // SecurityException, which the initialize methods turn into an MSException.
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Requires location permission");
        }

        // Thrown as a checked MSException, which the four-argument initialize methods log and
        // swallow.
        if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            throw new MSException("Bluetooth low energy not supported");
        }

    }

    @RequiresPermission(allOf = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION})
    public static Velbevo initialize(final Context context, final String token, final MSErrorListener msErrorListener) throws MSException {
        // Other MSExceptions are logged by the inner overload and yield null. Only a missing
        // permission reaches the caller as an exception.
        Velbevo ret = null;
        try {
            // Passes organization 0, so no organization id is written and any stored one is kept.
            ret = initialize(context, token, 0L, msErrorListener);
        } catch (MSException e) {
            MSLogger.error(e.getErrorMessage());
            // A permission failure was already logged by the inner call, so its message is logged
            // again before it is rethrown.
            throw e;
        } catch (SecurityException e) {
            MSLogger.error("Requires location permission");
            throw new MSException("Requires location permission");
        }
        return ret;
    }

    @RequiresPermission(allOf = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION})
    public static Velbevo initialize(final Context context, final String token, final MSSyncListener syncListener) throws MSException {
        Velbevo ret = null;
        try {
            // Unlike the MSErrorListener overload, the caller's listener receives the sync results
            // directly and scanning is not started automatically.
            ret = initialize(context, token, 0L, syncListener);
        } catch (MSException e) {
            MSLogger.error(e.getErrorMessage());
            throw e;
        } catch (SecurityException e) {
            MSLogger.error("Requires location permission");
            throw new MSException("Requires location permission");
        }
        return ret;
    }

    /**
     *
     * @return reference to Velbevo object which is used for API calls
     * @throws MSException
     */
    public static Velbevo initialize(final Context context, final String token, final Long organization, final MSErrorListener msErrorListener) throws MSException {

        mContext = context;
        MSSharedPreference.put(mContext, MSConstants.DEVELOPER_TOKEN, token);
        // organization must not be null. A value of 0 leaves the stored organization id unchanged;
        // any other value overwrites it.
        if (organization.longValue() != 0L) {
            MSSharedPreference.put(mContext, MSConstants.ORGANIZATION_ID, organization.longValue());
        }

        // Given to both sync requests. Either outcome starts scanning with an empty error
        // listener, so an unsupported-BLE error there is dropped; on failure, msErrorListener also
        // receives the exception.
        MSSyncListener mSyncListener = new MSSyncListener() {
            @Override
            public void onSuccess() {
                Velbevo.getInstance().startScanningBeacons(new MSErrorListener() {
                    @Override
                    public void onError(MSException ex) {

                    }
                });
            }

            @Override
            public void onFailure(MSException ex) {
                Velbevo.getInstance().startScanningBeacons(new MSErrorListener() {
                    @Override
                    public void onError(MSException ex) {

                    }
                });
                // msErrorListener is called without a null check, so callers must pass one.
                msErrorListener.onError(ex);
            }
        };

        Velbevo ret = null;
        try {
            // The permission and BLE checks run only when the instance is first created. If the
            // constructor throws, velbevo stays null and null is returned.
            if (velbevo == null) {
                velbevo = new Velbevo();
            }

            // Both syncs start on every initialize, even when the instance already existed, and
            // pending webhooks are posted after both requests are issued.
            velbevo.syncBeacons(mSyncListener);
            velbevo.syncRules(mSyncListener);
            Util.postPendingWebhooks(context);
            ret = velbevo;
        } catch (MSException e) {
            MSLogger.error(e.getErrorMessage());
        } catch (SecurityException e) {
            MSLogger.error("Requires location permission");
            throw new MSException("Requires location permission");
        }
        return ret;
    }

    @RequiresPermission(allOf = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION})
    public static Velbevo initialize(final Context context, final String token, final Long organization, final MSSyncListener syncListener) throws MSException {

        mContext = context;
        MSSharedPreference.put(mContext, MSConstants.DEVELOPER_TOKEN, token);
        if (organization.longValue() != 0L) {
            MSSharedPreference.put(mContext, MSConstants.ORGANIZATION_ID, organization.longValue());
        }

        Velbevo ret = null;
        try {
            if (velbevo == null) {
                velbevo = new Velbevo();
            }

            // Same flow as the MSErrorListener version, except that the caller's syncListener goes
            // straight to both sync requests.
            velbevo.syncBeacons(syncListener);
            velbevo.syncRules(syncListener);
            Util.postPendingWebhooks(context);
            ret = velbevo;
        } catch (MSException e) {
            MSLogger.error(e.getErrorMessage());
        } catch (SecurityException e) {
            MSLogger.error("Requires location permission");
            throw new MSException("Requires location permission");
        }
        return ret;
    }

    private void syncBeacons(MSSyncListener syncListener) {
        // Each sync is a request built with the application context and tagged with a request code
        // and an error message constant.
        new UrlConnectionBuilder(mContext.getApplicationContext(), syncListener, MSConstants.ERROR_BEACON_SYNC_FAILURE)
                .setRequestCode(MSConstants.VolleyRequests.LIST_OF_BEACONS)
                .setUrl("https://api.example/api/2.0/beacons/")
                .request();
    }

    private void syncRules(MSSyncListener syncListener) {
        new UrlConnectionBuilder(mContext.getApplicationContext(), syncListener, MSConstants.ERROR_RULE_SYNC_FAILURE)
                .setRequestCode(MSConstants.VolleyRequests.LIST_OF_RULES)
                .setUrl("https://api.example/api/2.0/rules/")
                .request();
    }

    /**
     * Returns null until an initialize call has created the instance.
     */
    public static Velbevo getInstance() {
        return velbevo;
    }

    private Intent getServiceIntent() {
        if (mBLEServiceIntent == null) {
            mBLEServiceIntent = new Intent(mContext.getApplicationContext(), MSBLEService.class);
        }
        return mBLEServiceIntent;
    }

    public synchronized void startScanningBeacons(MSErrorListener msErrorListener) {
        // BLE support is rechecked on each call. The service is started from a new single-thread
        // executor, and shutdown lets that task finish before the thread ends, so this method may
        // return before the service starts.
        if (mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    mContext.startService(getServiceIntent());
                }
            });
            executor.shutdown();
        } else {
            MSException ex = new MSException(MSConstants.ERROR_BLE_NOT_SUPPORTED, ErrorCodes.BLE_NOT_SUPPORTED);
            // The error listener may be null, in which case the unsupported case passes silently.
            if(msErrorListener != null)
                msErrorListener.onError(ex);
        }
    }

    public synchronized void stopScanningBeacons(MSErrorListener msErrorListener) {
        if (mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // Unlike start, stopService runs directly on the calling thread.
            mContext.stopService(getServiceIntent());
        } else {
            MSException ex = new MSException(MSConstants.ERROR_BLE_NOT_SUPPORTED, ErrorCodes.BLE_NOT_SUPPORTED);
            if(msErrorListener != null)
                msErrorListener.onError(ex);
        }
    }

    int getActiveScanDuration() {
        // A stored value overrides the default, which is the V7 constant on Android 7.0 (API 24)
        // and later.
        int defaultScanDuration = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                MSConstants.BLE_SCAN_DURATION_ACTIVE_V7 :
                MSConstants.BLE_SCAN_DURATION_ACTIVE;
        return MSSharedPreference.getInt(mContext, MSConstants.BLE_SCAN_DURATION_ACTIVE_KEY, defaultScanDuration);
    }

    int getPassiveScanDuration() {
        int defaultScanDuration = MSConstants.BLE_SCAN_DURATION_PASSIVE;
        // Same as the active duration, but with one default for all versions.
        return MSSharedPreference.getInt(mContext, MSConstants.BLE_SCAN_DURATION_PASSIVE_KEY, defaultScanDuration);
    }

    long getOrgId() {
        // Returns -1 when no organization id has been stored, as after resetCachedData or when
        // initialize has only received 0.
        return MSSharedPreference.getLong(mContext, MSConstants.ORGANIZATION_ID, -1L);
    }

    /**
     * set a filter value for key
     */
    public void setFilterValue(String key, String filterValue) {
        // A later value for the same key replaces the earlier one. The typed overloads store
        // String.valueOf, so 3 is kept as "3" and true as "true".
        filters.put(key, filterValue);
    }

    public void setFilterValue(String key, int filterValue) {
        filters.put(key, String.valueOf(filterValue));
    }

    public void setFilterValue(String key, boolean filterValue) {
        filters.put(key, String.valueOf(filterValue));
    }

    public void setFilterValue(String key, float filterValue) {
        filters.put(key, String.valueOf(filterValue));
    }

    public void setFilterValue(String key, long filterValue) {
        filters.put(key, String.valueOf(filterValue));
    }

    public void setBeaconScannerCallbacks(BeaconScannerCallbacks callbacks) {
        beaconScannerCallbacks = callbacks;
    }

    public void overrideVelbevoNotification(VelbevoNotification velbevoNotification) {
        this.velbevoNotification = velbevoNotification;
    }

    /**
     * Returns null for a key that was never set.
     */
    String getFilterValue(String key) {
        return filters.get(key);
    }

    /**
     * add keys values to the webhook payload
     */
    public void addValuesToWebhook(String key, String value) {
        // A repeated key overwrites the earlier value.
        additionalWebhookValues.put(key, value);
    }

    public void addValuesToWebhook(HashMap<String, String> key_values) {
        additionalWebhookValues.putAll(key_values);
    }

    public HashMap<String, String> getAdditionalWebhookValues() {
        // Returns the live map, so changes made by the caller alter what is stored.
        return additionalWebhookValues;
    }


    public ArrayList<MBeacon> getAllBeacons(long orgId) {
        // Reads the stored MSBeacon rows for orgId and wraps each in a new MBeacon, keeping their
        // order.
        ArrayList<MSBeacon> msbeacons = BeaconsDB.getInstance(mContext).getBeacons(orgId);
        ArrayList<MBeacon> retBeacons = new ArrayList<>();
        for (MSBeacon beacon : msbeacons) {
            retBeacons.add(new MBeacon(beacon));
        }
        return retBeacons;

    }

    public void resetCachedData() {
        // This clears every stored preference, including the developer token and organization id.
        // initialize must run again before syncing, and the emptied beacon table counts as not
        // updated until it has.
        MSSharedPreference.clearAllKeys(mContext);
        MasterDBHelper.getmInstance(mContext).deleteAllTables();
        BeaconsDB.isTableUpdated = false;
    }

    private String addOrgIdToURL(Long org_id) {
        // noinspection UnnecessaryBoxing
        if (org_id.longValue() == (long)-1) {
            return "?organization="+org_id;
        } else {
            return "?organization=ALL";
        }
    }

    /**
     * VELBEVO ANALYTICS
     *
     * API's to send user attributes to the server.
     * The attributes could be one or all of first name, last name, age, gender, email
     */

    public void setUserName(String firstname, String lastname) {
        // Analytics attributes are kept only in shared preferences, so resetCachedData clears them
        // with everything else.
        MSSharedPreference.put(mContext, MSConstants.ANALYTICS_FIRST_NAME, firstname);
        MSSharedPreference.put(mContext, MSConstants.ANALYTICS_LAST_NAME, lastname);
    }

    public void setUserAge(int age) {
        MSSharedPreference.put(mContext, MSConstants.ANALYTICS_AGE, age);
    }

    public void setUserGender(String gender) {
        MSSharedPreference.put(mContext, MSConstants.ANALYTICS_GENDER, gender);
    }

    public void setUserEmail(String email) {
        MSSharedPreference.put(mContext, MSConstants.ANALYTICS_EMAIL, email);
    }

    public void setSingleBeaconCallback(String key, SingleBeaconCallback callback) {
        // Only one single-beacon callback is kept. A new call replaces both the key and the
        // callback.
        singleBeaconCallback = callback;
        singleBeaconCallbackKey = key;
    }

    public void setPowerMode(PowerMode mode) {
        // Only stored here. The default is BALANCED.
        this.powerMode = mode;
    }

    public void setLatchLatency(LatchLatency latency) {
        // Stores the latency's numeric value rather than the enum.
        this.bias = latency.getValue();
    }
}
