package com.velbevo;

import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.velbevo.Models.Organization;
import com.velbevo.Utils.Util;
import com.zensadex.velbevo.Velbevo;
import com.zensadex.velbevo.core.MSException;
import com.zensadex.velbevo.interfaces.MSSyncListener;

/**
 * The application: keeps the context and the current organization for the app's helpers, and
 * starts the Velbevo SDK with the token stored at sign-in.
 */
public class VelbevoApp extends Application {

    /**
     * Mixpanel project token; the sources name none, so events go out under an empty one.
     */
    private static final String MIXPANEL_TOKEN = "";

    public static Context mContext;
    public static Organization currentOrganization;
    /**
     * 0 until the SDK is set up, 1 after a sync succeeds, 2 after one fails.
     */
    public int skdInitialized = 0;
    private MixpanelAPI mixpanel;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
        // After a restart the session is still stored; the current organization comes back from it.
        Util.getUserOrganizations(this, true);
    }

    /**
     * Initializes the SDK with the stored developer token; it syncs every organization's beacons
     * and rules, and the organization switch filters them locally.
     */
    public void initVelbevo(MSSyncListener msSyncListener) throws MSException {
        String token = PreferenceManager.getDefaultSharedPreferences(this).getString("developertoken", null);
        Velbevo.initialize(this, token, msSyncListener);
    }

    public MixpanelAPI getMyMixpanel() {
        if (mixpanel == null) {
            mixpanel = MixpanelAPI.getInstance(this, MIXPANEL_TOKEN);
        }
        return mixpanel;
    }
}
