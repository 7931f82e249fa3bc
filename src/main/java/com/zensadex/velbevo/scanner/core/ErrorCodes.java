/*
 * Integer codes for scanner failures; Preconditions pairs each hex code with the matching message
 * from Constants when it builds a ScannerException, and UNKNOWN_ERROR is the catch-all -1.
 */
package com.zensadex.velbevo.scanner.core;

public class ErrorCodes {
    public static final int UNKNOWN_ERROR = -1;
    public static final int BLE_NOT_SUPPORTED = 0xa00;
    public static final int BLUETOOTH_NOT_SUPPORTED = 0xa01;
    public static final int LOCATION_DISABLED = 0xa02;
    public static final int LOCATION_PERMISSION_DENIED = 0xa03;
    public static final int BLUETOOTH_DISABLED = 0xa04;
    public static final int ANDROID_VERSION_NOT_SUPPORTED = 0xa05;
}
