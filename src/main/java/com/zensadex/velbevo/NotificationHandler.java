/*
 * Handles a tap on a notification. The activity reads the "url" and "notificationID" extras, opens
 * the URL in a Custom Tab (bound to the com.android.chrome package when that package is
 * installed), cancels the notification with that id, and finishes at once.
 */
package com.zensadex.velbevo;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.CustomTabsIntent;
import android.support.v7.app.AppCompatActivity;

import com.zensadex.velbevo.scanner.utils.MSLogger;

import java.util.List;

public class NotificationHandler extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_handler);
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Both extras are read before the try. An intent without an extras bundle therefore fails
        // here, and a missing "notificationID" gives 0.
        String url = getIntent().getExtras().getString("url");
        int notificationID = getIntent().getExtras().getInt("notificationID");

        try {

            // Any failure while parsing or launching is caught and logged below. The notification
            // is then still cancelled and the activity still finishes.
            Uri uri = Uri.parse(url);
            Intent openLink = new Intent(Intent.ACTION_VIEW, uri).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            CustomTabsIntent ctabIntent = builder.build();

            if (isChromeInstalled()) {
                ctabIntent.intent.setPackage("com.android.chrome");
            }
            ctabIntent.launchUrl(this, uri);

        } catch (Exception e) {
            MSLogger.error("Cannot open this url");
        }
        assert notificationManager != null;
        notificationManager.cancel(notificationID);
        finish();
    }

    /**
     * Walks the whole list of installed applications and stops at the first whose package name
     * matches.
     */
    public boolean isChromeInstalled() {

        boolean isInstalled = false;

        final PackageManager pm = getPackageManager();
        List<ApplicationInfo> packages = pm.getInstalledApplications(0);

        for (ApplicationInfo applicationInfo : packages) {
            if (applicationInfo.packageName.equals("com.android.chrome")) {
                isInstalled = true;
                break;
            }
        }
        return isInstalled;
    }
}
