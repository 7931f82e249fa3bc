package com.zensadex.velbevo.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.ContextCompat;

import com.zensadex.velbevo.Velbevo;
import com.zensadex.velbevo.DB.PendingWebhookDB;
import com.zensadex.velbevo.models.Webhook;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Util {
    /**
     * Checks if location permission is granted
     *
     * @param context of calling context
     * @return true if permission granted, false otherwise
     */
    static boolean checkLocationPermission (Context context) {
        // Both fine and coarse location permissions are required
        int accessFineLocationPermissionCheck =
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        int accessCoarseLocationPermissionCheck =
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Both permissions must be granted; a coarse-only grant returns false.
        return accessFineLocationPermissionCheck == PackageManager.PERMISSION_GRANTED &&
                accessCoarseLocationPermissionCheck == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Posts pending webhooks if the network is available
     * @param context calling context
     */
    public static void postPendingWebhooks(Context context) {
        // Offline, nothing is posted or deleted, so pending webhooks stay stored.
        if (isNetworkAvailable(context)) {
            HashMap<String, String> addtionalData = Velbevo.getInstance().getAdditionalWebhookValues();
            ArrayList<Webhook> pendingWebhooks = PendingWebhookDB.getInstance(context).getAllPendingWebhooks();
            for (int i = 0; i < pendingWebhooks.size(); i++) {
                HashMap<String, String> keyValues = pendingWebhooks.get(i).getKeyValues();
                // Additional values overwrite stored keys with the same name. This mutates the map
                // the webhook returned.
                keyValues.putAll(addtionalData);
                final JSONObject jsonObject = new JSONObject();
                try {
                    for (String key : keyValues.keySet()) {
                        jsonObject.put(key, keyValues.get(key));
                    }
                } catch (JSONException je) {
                    // A failed put still sends the partly built body.
                    je.printStackTrace();
                }

                // WEBHOOK_POST_PENDING keeps the organization parameter off the URL. Its reply
                // deletes the pending row, found by the webhook id and the posted timestamp; a
                // failed post keeps it for the next time.
                new UrlConnectionBuilder(context)
                        .setRequestCode(MSConstants.VolleyRequests.WEBHOOK_POST_PENDING)
                        .setRequestType("POST")
                        .setUrl(pendingWebhooks.get(i).getUrl())
                        .setHeaderID(pendingWebhooks.get(i).getId())
                        .setJsonObject(jsonObject).request();
            }
        }
    }

    public static boolean isNetworkAvailable(final Context context) {
        NetworkInfo activeNetworkInfo = null;
        final ConnectivityManager connectivityManager = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));

        if(connectivityManager != null) {
            activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        }
        // With no ConnectivityManager or no active network this returns false.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
