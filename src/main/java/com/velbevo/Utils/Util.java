/*
 * Static helpers shared across the app: snackbar and toast display forced onto the UI thread,
 * conversions from slider progress to scan interval and camp-on threshold, YouTube id extraction,
 * and checks for network, location, Bluetooth, BLE and location permissions. They also cover
 * organization data parsed from a JSON preference. Several checks read the static
 * VelbevoApp.mContext. The current organization lives in the static
 * VelbevoApp.currentOrganization, which switchUserOrganization sets and addOrgIdToURL reads, so an
 * organization must be selected before organization URLs are built.
 */
package com.velbevo.Utils;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.velbevo.VelbevoApp;
import com.velbevo.Models.Organization;
import com.velbevo.R;
import com.zensadex.velbevo.utils.MSConstants;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Util {


    /**
     * Posts through runOnUiThread, so it can be called from any thread. A non-null textColorCode
     * must be a color string Color.parseColor accepts, such as "#2196f3", and it also raises the
     * text to 16sp; null keeps the default snackbar text style.
     */
    public static void snackBarOnUIThread(final String message, final Activity activity, final String textColorCode) {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Snackbar snackbar = Snackbar
                        .make(activity.findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG);
                snackbar.setActionTextColor(Color.RED);

                /* Update the text color if we want messages other than snackbar default white color */
                if (textColorCode != null) {
                    View sbView = snackbar.getView();
                    TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    textView.setTextColor(Color.parseColor(textColorCode));
                }

                snackbar.show();
            }
        });

    }

    /**
     * The context must be an Activity, since it is cast to one to reach runOnUiThread; any other
     * Context throws ClassCastException.
     */
    public static void toast(final Context context, final String message) {
        Activity activity = (Activity) context;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Linear map from slider progress to milliseconds: progress 0 gives 21, 5 gives 521, 99 gives
     * 9921.
     */
    public static int getScanIntervalValue(int progress) {
        return progress * 100 + 21;
    }

    /**
     * One dBm per step, offset by -85: progress 0 gives -85 and 10 gives -75.
     */
    public static int getCampOnValue(int progress) {
        return progress * 1 - 85;
    }

    /**
     * Returns the id that follows youtu.be/, v/, u/ plus one word character and a slash, embed/ or
     * watch?v=, stopping at the first #, & or ?. For example "youtu.be/abc123?t=5" yields "abc123"
     * and "watch?v=xyz&list=q" yields "xyz". Returns null when the string does not match.
     */
    public static String extractYTId(String ytUrl) {
        String vId = null;
        Pattern pattern = Pattern.compile(".*(?:youtu.be\\/|v\\/|u\\/\\w\\/|embed\\/|watch\\?v=)([^#\\&\\?]*).*");
        Matcher matcher = pattern.matcher(ytUrl);
        if (matcher.matches()) {
            vId = matcher.group(1);
        }
        return vId;
    }

    public static String getCustomerPlan(Context context) {
        // Falls back to "BA" when no plan is stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("customerplan", "BA");
    }

    public static void setCustomerPlan(Context context, String newPlan) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("customerplan", newPlan);
        editor.apply();
    }
    /**
     * Starts at true, so API 19 and below report a low-RAM device without querying; above that the
     * answer comes from ActivityManager.
     */
    public static boolean isLowRamDevice(Context context) {
        boolean isLowRamDevice = true;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (!activityManager.isLowRamDevice()) {
                isLowRamDevice = false;
            }
        }
        return isLowRamDevice;
    }
	
	public static boolean isInternetConnected() {

        // This relies on VelbevoApp.mContext being set. No active network counts as not
        // connected.
        ConnectivityManager conMgr = (ConnectivityManager) VelbevoApp.mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
        if (activeNetwork == null) {
            return false;
        }

        return activeNetwork.isConnected();
    }

    /**
     * GPS is checked first and the network provider only when GPS is off; an exception from either
     * check leaves that provider counted as disabled.
     */
    public static boolean isLocationEnabled() {

        LocationManager lm = (LocationManager) VelbevoApp.mContext.getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = false;
        boolean networkEnabled = false;
        try {
            gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
            ex.getMessage();
        }
        if (!gpsEnabled) {
            try {
                networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            } catch (Exception ex) {
                ex.getMessage();
            }
        }

        return gpsEnabled || networkEnabled;
    }

    /**
     * Reports false below API 18, and also when the BluetoothManager or adapter is missing.
     */
    public static boolean isBluetoothEnabled() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            final BluetoothManager bluetoothManager =
                    (BluetoothManager) VelbevoApp.mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager != null) {
                BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
                return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
            }
        }

        return false;
    }

    public static boolean isBLESupported() {

        return VelbevoApp.mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);

    }

    public static void openLocationSettings(Context context) {
        Intent viewIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        context.startActivity(viewIntent);
    }

    /**
     * A null context reports false; otherwise the result is true when either fine or coarse
     * location is not granted.
     */
    public static boolean isLocationPermissionMissing(Context mContext) {
        return mContext != null && (
                ContextCompat.checkSelfPermission(mContext.getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED ||
                        ContextCompat.checkSelfPermission(mContext.getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) !=
                                PackageManager.PERMISSION_GRANTED

        );

    }

    /**
     * Requests both permissions together, and only when at least one is missing. The result is
     * delivered to the activity's onRequestPermissionsResult with request code
     * MSConstants.REQUEST_LOCATION_PERMISSION.
     */
    public static void requestLocationPermission(Activity activity) {

        if (ContextCompat.checkSelfPermission(activity.getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(activity.getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                    MSConstants.REQUEST_LOCATION_PERMISSION);
        }
    }

    /**
     * Any view attached to the window works, because only its window token is used.
     */
    public static void hideSoftKeyboard(Activity activity, View anyView) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(
                Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(anyView.getWindowToken(), 0);
    }

    /**
     * The "organizations" preference holds one JSON object with name, id and an optional
     * child_organizations array of the same shape. The master comes first, then children in array
     * order; with no stored value the list is empty. A JSONException stops parsing and returns
     * what was added so far, for example the master alone if a child lacks an id. When setCurrent
     * is true, the master becomes current before the children are read.
     */
    public static ArrayList<Organization> getUserOrganizations(Context context, boolean setCurrent) {
        ArrayList<Organization> userOrganizations = new ArrayList<>();
        String organization = PreferenceManager.getDefaultSharedPreferences(context).getString("organizations",
                null);

        if (organization != null) {
            try {
                JSONObject json = new JSONObject(organization);

                Organization masterOrg = new Organization(json.getString("name"), json.getInt("id"));

                if (setCurrent) {
                    switchUserOrganization(masterOrg, context);
                }
                //Always adding master organization on top of any child organizations available
                userOrganizations.add(masterOrg);

                if (json.has("child_organizations")) {
                    JSONArray childOrgs = json.getJSONArray("child_organizations");
                    for (int i = 0; i < childOrgs.length(); i++) {
                        JSONObject child = childOrgs.getJSONObject(i);
                        userOrganizations.add(new Organization(child.getString("name"), child.getInt("id")));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return userOrganizations;
    }

    /**
     * Ids come out in the same order, master first, each cast to long; the current organization is
     * not changed.
     */
    public static ArrayList<Long> getAllOrgIds(Context context) {
        ArrayList<Long> orgIds = new ArrayList<>();
        for (Organization org : getUserOrganizations(context, false)) {
            orgIds.add((long) org.getId());
        }
        return orgIds;
    }

    public static void switchUserOrganization(Organization organization, Context context) {
        VelbevoApp.currentOrganization = organization;
    }

    /* Appends the current organization's id to the URL as a query parameter */
    public static String addOrgIdToURL(String url) {
        // Requires VelbevoApp.currentOrganization to be set first, for example through
        // getUserOrganizations with setCurrent true. "/items" with id 7 becomes
        // "/items?organization=7". Because "?" is always added, the URL must not already carry a
        // query string.
        return url + "?organization=" + VelbevoApp.currentOrganization.getId();
    }

    /* Users in the "RO" group have read-only access */
    public static boolean hasWriteAccess(Context context) {
        // With no usergroup stored, the default empty string counts as write access.
        return !PreferenceManager.getDefaultSharedPreferences(context).getString("usergroup",
                "").equals("RO");
    }
}
