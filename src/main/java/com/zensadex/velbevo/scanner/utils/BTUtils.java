/*
 * Static checks of the device's Bluetooth: whether an adapter exists, whether it is switched on,
 * and whether the system declares Bluetooth LE support.
 */
package com.zensadex.velbevo.scanner.utils;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;

public class BTUtils {

    public static boolean isBluetoothEnabled() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A device with no adapter counts as disabled instead of throwing.
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    public static boolean isBluetoothSupported() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null) {
            return true;
        }
        return false;
    }

    public static boolean isBleSupported(Context context) {
        return context.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_BLUETOOTH_LE
        );
    }
}
