/*
 * Checks in a fixed order whether the device can scan, returning a ScannerException for the first
 * failed check or null when all pass. checkInitialPreconditions covers OS version and hardware;
 * checkScanningPreconditions adds the runtime state of Bluetooth and, from Android 6.0, location.
 */
package com.zensadex.velbevo.scanner.utils;

import android.content.Context;
import android.os.Build;

import com.zensadex.velbevo.scanner.ScannerException;
import com.zensadex.velbevo.scanner.core.ErrorCodes;

public class Preconditions {
    public static ScannerException checkInitialPreconditions(Context context) {
        ScannerException error = null;
        // The API level is tested first, so an old OS is reported even when Bluetooth is also
        // absent.
        if (Build.VERSION.SDK_INT < 18) {
            error = new ScannerException(Constants.EXCEPTION_ANDROID_VERSION_NOT_SUPPORTED, ErrorCodes.ANDROID_VERSION_NOT_SUPPORTED);
        } else if (!BTUtils.isBluetoothSupported()) {
            error = new ScannerException(Constants.EXCEPTION_BLUETOOTH_NOT_SUPPORTED, ErrorCodes.BLUETOOTH_NOT_SUPPORTED);
        } else if (!BTUtils.isBleSupported(context)) {
            error = new ScannerException(Constants.EXCEPTION_BLE_NOT_SUPPORTED, ErrorCodes.BLE_NOT_SUPPORTED);
        }
        return error;
    }

    public static ScannerException checkScanningPreconditions(Context context) {
        ScannerException error = checkInitialPreconditions(context);
        if (null == error) {
            if (!BTUtils.isBluetoothEnabled()) {
                error = new ScannerException(Constants.EXCEPTION_BLUETOOTH_DISABLED, ErrorCodes.BLUETOOTH_DISABLED);
            } else if (needLocation() && !Util.isLocationEnabled(context)) {
                error = new ScannerException(Constants.EXCEPTION_LOCATION_DISABLED, ErrorCodes.LOCATION_DISABLED);
            } else if (needLocation() && !Util.hasLocationPermission(context)) {
                error = new ScannerException(Constants.EXCEPTION_LOCATION_PERMISSION_DENIED, ErrorCodes.LOCATION_PERMISSION_DENIED);
            }
        }
        return error;
    }

    /**
     * True from API 23 on; Util.hasLocationPermission also uses it to skip the permission check
     * below that level.
     */
    static boolean needLocation() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);
    }
}
