/*
 * Static helpers for array lookup, reading asset text and location access. forceLocationUpdate
 * asks the best enabled provider for one fix and stores it in the shared sLocation when it
 * arrives. getLocation returns that cached fix first and otherwise falls back to last known
 * locations.
 */
package com.zensadex.velbevo.scanner.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Util {
    /**
     * Last fix delivered to forceLocationUpdate's listener; once set, getLocation returns it, and
     * this class never clears it.
     */
    private static Location sLocation;

    /**
     * Returns the index of the first element equal to searchFor, or -1 when absent; elements are
     * unboxed, so a null element throws NullPointerException.
     */
    public static int firstIndexOf(Integer[] arr, int searchFor) {
        int ret = -1;
        for (int i = 0; i < arr.length; ++i) {
            if (arr[i] == searchFor) {
                ret = i;
                break;
            }
        }
        return ret;
    }

    /**
     * Each line is trimmed and appended with no separator, so lines " a" and "b " become "ab"; an
     * IOException is printed and whatever was read so far is returned, an empty string if the
     * asset could not be opened.
     */
    public static String readFromAssetsAsString(Context ctx, String fname) {
        StringBuilder ret = new StringBuilder();
        String str;
        BufferedReader br;

        try {
            AssetManager am;
            am = ctx.getAssets();
            InputStream is = am.open(fname);
            br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            while ((str = br.readLine()) != null) {
                ret.append(str.trim());
            }
            br.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

        return ret.toString();
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;

        // Exceptions from a provider query are swallowed and count as disabled; the network
        // provider is queried only when GPS is off.
        try {
            gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }

        if (!gps_enabled) {
            try {
                network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            } catch (Exception ex) {
            }
        }
        return gps_enabled || network_enabled;
    }

    public static boolean hasLocationPermission(Context context) {
        // Below API 23 this reports true without checking; above it, either coarse or fine
        // permission is enough.
        if (!Preconditions.needLocation())
            return true;
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Does nothing when location is off, permission is missing or no enabled provider meets the
     * criteria.
     */
    public static void forceLocationUpdate(Context context) {
        if (isLocationEnabled(context) && hasLocationPermission(context)) {
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            criteria.setPowerRequirement(Criteria.POWER_LOW);
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // The true flag limits the choice to enabled providers; null means none fits.
            String provider = locationManager.getBestProvider(criteria, true);
            if (null != provider) {
                LocationListener listener = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        if (null != location) {
                            // Copies the delivered fix into sLocation, replacing any earlier one.
                            sLocation = new Location(location);
                        }
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {
                        MSLogger.log("forceLocationUpdate - Provider changed " + String.valueOf(status));
                    }

                    @Override
                    public void onProviderEnabled(String provider) {
                        MSLogger.log("forceLocationUpdate - Provider enabled " + provider);
                    }

                    @Override
                    public void onProviderDisabled(String provider) {
                        MSLogger.log("forceLocationUpdate - Provider disabled " + provider);
                    }
                };
                // A null Looper makes callbacks on the calling thread, so that thread needs a
                // looper; the fix arrives later, not before this returns.
                locationManager.requestSingleUpdate(criteria, listener, null);
            }
        }
    }

    /**
     * The cached fix wins, then GPS, then network last known location, any of which may be null;
     * failing permission or location logs an error and returns null.
     */
    public static Location getLocation(Context context) {
        Location location = null;
        if (hasLocationPermission(context) && isLocationEnabled(context)) {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (null != sLocation) {
                return sLocation;
            } else {
                location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (location == null) {
                    location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }
            }
        } else {
            MSLogger.error("Location permission denied");
        }
        return location;
    }
}
