/*
 * Requests and checks location access as one unit. On API 23 and later both coarse and fine
 * location permissions are involved; below it nothing is requested, since permissions are granted
 * at install.
 */
package com.velbevo;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

public class PermissionsManager {
    public static final int PERMISSION_LOCATION = 32;

    public static void requestPermission(int permission, Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            switch (permission) {
                case PERMISSION_LOCATION:
                    // The constant 32 doubles as the request code, so the result reaches
                    // onRequestPermissionsResult with code 32.
                    activity.requestPermissions(
                            new String[]{
                                    Manifest.permission.ACCESS_COARSE_LOCATION,
                                    Manifest.permission.ACCESS_FINE_LOCATION
                            },
                            permission
                    );
                    break;
            }
        }
    }

    public static boolean checkPermissionAccess(int permission, Context mContext) {
        // The flag starts true, so below API 23, or for an unknown permission code, the check
        // reports access granted. On API 23 and later both location permissions must be granted.
        boolean isPermissionGranted = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            switch (permission) {
                case PERMISSION_LOCATION:
                    isPermissionGranted = ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED
                            &&
                            ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION)
                                    == PackageManager.PERMISSION_GRANTED;
                    break;

            }
    }
        return isPermissionGranted;
    }

}
