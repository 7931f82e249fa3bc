package com.zensadex.velbevo.utils;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

/**
 * The one Volley RequestQueue every request of the SDK and the app goes through.
 * When the system property "velbevo.server" is set (e.g. http://127.0.0.1:8000), URLs on the
 * project's API hosts are sent to that base instead, path and query kept.
 */
public class VolleySingleton {
    private static final String SERVER_PROPERTY = "velbevo.server";
    private static final String[] HOSTS = {"https://api.example", "https://events.example", "https://sdk-api.example"};

    private static VolleySingleton instance;
    private final Context context;
    private final RequestQueue requestQueue;

    private VolleySingleton(Context context) {
        this.context = context;
        requestQueue = Volley.newRequestQueue(context, new HurlStack(new HurlStack.UrlRewriter() {
            @Override
            public String rewriteUrl(String originalUrl) {
                String server = System.getProperty(SERVER_PROPERTY);
                if (server != null && !server.isEmpty()) {
                    for (String host : HOSTS) {
                        if (originalUrl.startsWith(host)) {
                            return server + originalUrl.substring(host.length());
                        }
                    }
                }
                return originalUrl;
            }
        }));
    }

    public static synchronized VolleySingleton getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.context != appContext) {
            instance = new VolleySingleton(appContext);
        }
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        requestQueue.add(request);
    }
}
