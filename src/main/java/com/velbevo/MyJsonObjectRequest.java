/*
 * Sends Volley JSON requests whose only header is an Authorization token taken from the default
 * shared preferences.
 */
package com.velbevo;

import android.content.Context;
import android.preference.PreferenceManager;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

// Volley Library Need to add custom headers.
public class MyJsonObjectRequest extends JsonObjectRequest {
    private Context appContext;

    MyJsonObjectRequest(Context ctx, int method, String url, JSONObject postData,
                               Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, postData, listener, errorListener);
        appContext = ctx;
    }

    /**
     * Passing null as the body makes Volley send this request as a GET.
     */
    public MyJsonObjectRequest(Context ctx, String url, Response.Listener<JSONObject> listener,
                               Response.ErrorListener errorListener) {
        super(url, null, listener, errorListener);
        appContext = ctx;
    }

    @Override
    public Map getHeaders() throws AuthFailureError {
        // The token is read each time headers are built, so a token stored later still applies to
        // requests made before it. Headers from the superclass are not kept.
        Map<String, String> headerMap = new HashMap<>();
        headerMap.put("Authorization",
                "Token " + PreferenceManager.getDefaultSharedPreferences(appContext).getString("developertoken", ""));

        return headerMap;
    }
}
