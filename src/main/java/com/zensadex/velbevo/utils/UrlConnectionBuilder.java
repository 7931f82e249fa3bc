/*
 * Builds an authenticated JSON request, sends it through a shared Volley queue and acts on the
 * reply according to its request code. Beacon and rule list requests follow "next" links page by
 * page and rewrite their tables. Analytics posts delete the events they sent, and pending webhook
 * posts delete their queued row. Callers chain the setters, giving the request code and page count
 * before setUrl because setUrl reads them, then call request(). The success counter and all the
 * flags are static and shared by every instance. On a failed request a network listener is
 * registered; when the network returns it re-runs initialization and resends pending webhooks.
 */
package com.zensadex.velbevo.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.RequiresApi;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.zensadex.velbevo.Velbevo;
import com.zensadex.velbevo.DB.AnalyticsDB;
import com.zensadex.velbevo.DB.BeaconsDB;
import com.zensadex.velbevo.DB.PendingWebhookDB;
import com.zensadex.velbevo.DB.RuleDB;
import com.zensadex.velbevo.core.ErrorCodes;
import com.zensadex.velbevo.core.MSException;
import com.zensadex.velbevo.interfaces.MSSyncListener;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UrlConnectionBuilder {

    /**
     * -1 matches no VolleyRequests code, so an unset code takes no switch case and setUrl adds the
     * organization parameter.
     */
    private int requestCode = -1;
    private String url;
    /**
     * Appended as page_size, so it only takes effect if setPageCount is called before setUrl.
     */
    private int pageCount = 20;
    private Context context;
    private MSSyncListener msSyncListener;
    private JSONObject jsonObject = null;
    private MSException msException;
    /**
     * Defaults to GET; setRequestType can only switch it to POST.
     */
    private int requestType = Request.Method.GET;
    private String exceptionMessage = "";
    /**
     * Counts finished beacon and rule syncs across instances. Reaching SYNCED_ALL (2) reports
     * success and resets it to 0.
     */
    private static int success = 0;
    /**
     * Set on a failure that has a listener and cleared by a list reply. retryFetch re-initializes
     * only while it is true.
     */
    private static boolean initializationFailed = false;
    /**
     * Holds across the pages of one sync so only its first page wipes the table. The last page
     * clears it.
     */
    private static boolean beaconBDReset = false;
    private static boolean ruleBDReset = false;
    /**
     * Makes the recovery work in either network callback run once per failure.
     */
    private static boolean networkActiveListenerReceived = false;
    /**
     * Keeps the default-network-active listener from being registered twice before removeListener
     * runs.
     */
    private static boolean networkActiveSet = false;
    /**
     * Stops a second listener or receiver from being added while one is already waiting.
     */
    private static boolean networkListenerAdded = false;
    /**
     * For ANALYTICS_POST, the header whose events are deleted. For WEBHOOK_POST_PENDING, it is
     * cast to int as the pending row id.
     */
    private long headerID;
    private static final int SYNCED_ALL = 2;
    private int currentOrg = 0;
    private ArrayList<Long> organizations = null;
    /**
     * Kept on the instance so removeListener unregisters the same object that was added.
     */
    private ConnectivityManager.OnNetworkActiveListener networkActiveListener;

    public UrlConnectionBuilder (Context context) {
        this.context = context;
    }

    public UrlConnectionBuilder(Context context, MSSyncListener msSyncListener, String exception) {
        this.context = context;
        this.msSyncListener = msSyncListener;
        this.exceptionMessage = exception;
    }

    /**
     * The match is exact and case-sensitive; any other string leaves the method as it was.
     */
    public UrlConnectionBuilder setRequestType(String requestType) {
        if (requestType.equals("POST")) {
            this.requestType = Request.Method.POST;
        }
        return this;
    }

    public UrlConnectionBuilder setRequestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    /**
     * Example: base "…/beacons/", page 20, stored org 42 gives
     * "…/beacons/?page_size=20&organization=42". With no stored org (-1) it ends
     * "&organization=ALL". A "?" is always added, so the base is expected to have no query of its
     * own.
     */
    public UrlConnectionBuilder setUrl(String url) {
        String apiURL = url + "?page_size=" + pageCount;
        if (requestCode == MSConstants.VolleyRequests.ANALYTICS_POST || requestCode == MSConstants.VolleyRequests.WEBHOOK_POST
                || requestCode == MSConstants.VolleyRequests.WEBHOOK_POST_PENDING) {
            this.url = apiURL;
        } else {
            long organization = MSSharedPreference.getLong(context, MSConstants.ORGANIZATION_ID, -1L);
            this.url = apiURL + addOrgIdToURL(organization);
        }
        return this;
    }

    public UrlConnectionBuilder setPageCount(int pageCount) {
        this.pageCount = pageCount;
        return this;
    }

    public UrlConnectionBuilder setJsonObject(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
        return this;
    }

    public UrlConnectionBuilder setHeaderID(long headerID) {
        this.headerID = headerID;
        return this;
    }

    /**
     * Sends to the URL built by setUrl.
     */
    public void request() {
        request(null);
    }

    /**
     * Also called with each "next" link, so every page reuses this builder's code, body, header id
     * and listener.
     */
    private void request(String reqUrl) {
        final String requestUrl = (reqUrl == null) ? url : reqUrl;
        // For GET requests jsonObject stays null, so no body is sent.
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(this.requestType, requestUrl,
                jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // A queued webhook leaves the queue once its post is answered, "ok" too.
                        if (requestCode == MSConstants.VolleyRequests.WEBHOOK_POST_PENDING) {
                            PendingWebhookDB.getInstance(context).deletePending((int) headerID,
                                    jsonObject.optString("timestamp"));
                        }
                        // For a body of "ok", parseNetworkResponse yields a null result, so that
                        // reply ends here with no further action.
                        if (response != null) {
                            boolean hasNextUrl;
                            switch (requestCode) {
                                case MSConstants.VolleyRequests.LIST_OF_BEACONS:
                                    try {
                                        // Only the first beacon page of a sync wipes the table
                                        // and marks it unfinished until the last page's rows are
                                        // written; its later pages append. The last page clears
                                        // the flag for the next sync.
                                        if (!beaconBDReset) {
                                            BeaconsDB.getInstance(context).deleteTable();
                                            BeaconsDB.isTableUpdated = false;
                                            beaconBDReset = true;
                                        }
                                        // getString returns the text "null" for a JSON null, and
                                        // matches("null") needs the whole string to equal it. A
                                        // missing "next" key throws and is reported as a JSON
                                        // failure.
                                        hasNextUrl = !response.getString("next").matches("null");
                                        // hasNextUrl is passed along, so the insert knows whether
                                        // more pages follow.
                                        BeaconsDB.getInstance(context).insertBeacons(response, hasNextUrl);
                                        if (hasNextUrl) {
                                            String url = response.getString("next");
                                            // Page links given as http are upgraded to https
                                            // before being followed.
                                            url = validateUrl(url);
                                            request(url);
                                        } else {
                                            beaconBDReset = false;
                                            setSuccess();
                                            // Beacons and rules finish in either order. For
                                            // example, beacons bring success to 1 and rules to 2,
                                            // which fires onSuccess, resets the counter and marks
                                            // data present.
                                            if (success == SYNCED_ALL) {
                                                success = 0;
                                                if (msSyncListener != null) {
                                                    msSyncListener.onSuccess();
                                                }
                                                MSSharedPreference.setFact(context, MSConstants.IS_DATA_PRESENT, true);
                                            }
                                        }
                                    } catch (JSONException e) {
                                        msException = new MSException(exceptionMessage, ErrorCodes.JSON_EXCEPTION);
                                        if (msSyncListener != null) {
                                            msSyncListener.onFailure(msException);
                                        }
                                    }
                                    // Cleared on every beacon reply, including one that failed
                                    // JSON parsing.
                                    initializationFailed = false;
                                    break;

                                case MSConstants.VolleyRequests.LIST_OF_RULES:
                                    try {
                                        if (!ruleBDReset) {
                                            // Unlike beacons, the rule wipe sets no isTableUpdated
                                            // flag.
                                            RuleDB.getInstance(context).deleteTable();
                                            ruleBDReset = true;
                                        }
                                        // Rules are stored before "next" is read, so a page's
                                        // rules are kept even if its "next" key is missing.
                                        RuleDB.getInstance(context).insertRules(response);
                                        hasNextUrl = !response.getString("next").matches("null");
                                        if (hasNextUrl) {
                                            String url = response.getString("next");
                                            url = validateUrl(url);
                                            request(url);
                                        } else {
                                            ruleBDReset = false;
                                            setSuccess();
                                            if (success == SYNCED_ALL) {
                                                success = 0;
                                                if (msSyncListener != null) {
                                                    msSyncListener.onSuccess();
                                                }
                                                MSSharedPreference.setFact(context, MSConstants.IS_DATA_PRESENT, true);
                                            }
                                        }
                                    } catch (JSONException e) {
                                        msException = new MSException(exceptionMessage, ErrorCodes.JSON_EXCEPTION);
                                        if (msSyncListener != null) {
                                            msSyncListener.onFailure(msException);
                                        }
                                    }
                                    initializationFailed = false;
                                    break;

                                case MSConstants.VolleyRequests.ANALYTICS_POST:
                                    // Stored events are dropped only after the server accepted the
                                    // post, as many as this post carried. A failed post keeps them.
                                    AnalyticsDB.getInstance(context).deleteEventsAndHeader(headerID,
                                            jsonObject.optJSONArray("events").length());
                                    break;

                                case MSConstants.VolleyRequests.WEBHOOK_POST:
                                    // do nothing
                                    break;
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // API 23 and up use the default-network-active callback; older versions
                        // listen for CONNECTIVITY_ACTION broadcasts.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !networkListenerAdded) {
                            UrlConnectionBuilder.this.addNetworkActiveListener();
                        } else if (!networkListenerAdded){
                            UrlConnectionBuilder.this.addConnectionChangeReceiver();
                        }

                        // Requests without a listener, such as analytics and webhook posts, only
                        // arm the network recovery.
                        if (msSyncListener != null) {
                            // A 403 on rules counts as a finished rules sync. For example, beacons
                            // at 1 plus this 403 reach 2 and report success, though
                            // IS_DATA_PRESENT is not set here.
                            if (requestCode == MSConstants.VolleyRequests.LIST_OF_RULES
                                    && error.networkResponse != null && error.networkResponse.statusCode == 403) {
                                setSuccess();
                                if (success == SYNCED_ALL) {
                                    success = 0;
                                    if (msSyncListener != null) {
                                        msSyncListener.onSuccess();
                                    }
                                }
                            } else if (MSSharedPreference.getFact(context, MSConstants.IS_DATA_PRESENT, false)) {
                                    // Earlier synced data exists, so the failure is reported as
                                    // success and the counter restarts.
                                    msSyncListener.onSuccess();
                                    success = 0;
                                } else {

                                    // Reports failure with code 12 and resets the counter, so the
                                    // next sync counts from zero.
                                    msException = new MSException(exceptionMessage, 12);
                                    msSyncListener.onFailure(msException);
                                    success = 0;

                                }
                            // Set only when a listener exists, so retryFetch re-initializes only
                            // after listener-backed syncs.
                            initializationFailed = true;
                        }
                        // Cleared on every failure, so the next recovery callback runs.
                        networkActiveListenerReceived = false;
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                // With no stored token the header becomes "Token " followed by nothing.
                headers.put("Authorization", "Token " + MSSharedPreference.getString(context, MSConstants.DEVELOPER_TOKEN, ""));
                return headers;
            }

            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                try {
                    String jsonString = new String(response.data, "UTF-8");
                    if (jsonString.equals("ok")) {
                        return Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
                    } else {
                        return super.parseNetworkResponse(response);
                    }
                } catch (UnsupportedEncodingException e) {
                    return Response.error(new ParseError(e));
                }
            }
        };

        // A 10000 ms timeout with one retry. Volley adds the timeout times the multiplier, so the
        // retry waits 20000 ms.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
        // The queue is fetched with the application context, not the caller's context.
        VolleySingleton.getInstance(context.getApplicationContext()).addToRequestQueue(jsObjRequest);
    }

    /**
     * Static and synchronized, so increments from beacon and rule callbacks of separate instances
     * lock on the class.
     */
    private static synchronized void setSuccess() {
        success = success + 1;
        Log.d(UrlConnectionBuilder.class.toString(), String.valueOf(success));
    }

    private String validateUrl(String url) {
        if (url.contains("http://")) {
            return url.replace("http://", "https://");
        }
        return url;
    }

    /**
     * The Long is unboxed for the comparison; -1 means no organization id is stored.
     */
    private String addOrgIdToURL(Long orgId) {
        if (orgId != -1) {
            return "&organization=" + orgId;
        } else {
            return "&organization=ALL";
        }
    }

    /**
     * A new listener object is built on each call but registered only while networkActiveSet is
     * false. The callback posts to the main looper, so retryFetch and the webhook resend run on
     * the main thread.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void addNetworkActiveListener() {

        networkListenerAdded = true;
        networkActiveListener = new ConnectivityManager.OnNetworkActiveListener() {
            @Override
            public void onNetworkActive() {
                new Handler(Looper.getMainLooper()).post(
                        new Runnable() {
                            @Override
                            public void run() {
                                if (!networkActiveListenerReceived) {
                                    retryFetch();
                                    Util.postPendingWebhooks(context);
                                    removeListener();
                                    networkActiveListenerReceived = true;
                                }
                            }
                        });
            }
        };
        if (!networkActiveSet) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                connectivityManager.addDefaultNetworkActiveListener(networkActiveListener);
            }
            networkActiveSet = true;
        }
    }


    /**
     * Fires on each connectivity broadcast but acts only on a connected network, and only once per
     * failure. It then unregisters itself and clears networkListenerAdded so a later failure can
     * register again.
     */
    private final BroadcastReceiver connectionChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            NetworkInfo networkInfo = intent.getParcelableExtra (ConnectivityManager.EXTRA_NETWORK_INFO);
            if (networkInfo.isConnected ()) {
                // connected
                new Handler (Looper.getMainLooper()).post (new Runnable () {
                    @Override public void run () {
                        if (!networkActiveListenerReceived) {
                            retryFetch();
                            Util.postPendingWebhooks(context);
                            context.unregisterReceiver (connectionChangeReceiver);
                            networkListenerAdded = false;
                            networkActiveListenerReceived = true;
                        }

                    }
                });
            }
        }
    };

    /**
     * Registers on this builder's context for CONNECTIVITY_ACTION. The receiver removes itself
     * after the first connected broadcast.
     */
    private void addConnectionChangeReceiver() {

        networkListenerAdded = true;
        IntentFilter stateChangeFilter = new IntentFilter (ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver (connectionChangeReceiver, stateChangeFilter);
    }

    /**
     * Re-initializes only after a flagged failure, with a stored token and both location
     * permissions granted. It reuses this builder's listener, and an MSException is only printed.
     */
    private void retryFetch() {
        if (initializationFailed) {
            String devToken = MSSharedPreference.getString(context, MSConstants.DEVELOPER_TOKEN, "");
            if (devToken.length() != 0 && Util.checkLocationPermission(context)) {
                try {
                    Velbevo.initialize(context, devToken, msSyncListener);
                } catch (MSException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Clears both flags, so the next failure can register a fresh listener.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void removeListener() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            connectivityManager.removeDefaultNetworkActiveListener(networkActiveListener);
        }
        networkActiveSet = false;
        networkListenerAdded = false;
    }

}
