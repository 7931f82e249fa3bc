/*
 * Wraps android.util.Log so that each call logs only while isDebug is true; the one-argument forms
 * use the fixed tag "tag".
 */
package com.melrelix.beaconplus.sdk.Utils;

import android.util.Log;

public class LogUtils {
	/**
	 * Off by default, so the SDK's log calls print nothing until a caller sets this to true.
	 */
	public static boolean isDebug = false;
	private static final String TAG = "tag";

	/**
	 * Throws, so the class cannot be instantiated even through reflection.
	 */
	private LogUtils() {
		/* cannot be instantiated */
		throw new UnsupportedOperationException("cannot be instantiated");
	}

	public static void v(String tag, String msg) {
		if (isDebug) {
			Log.v(tag, msg);
		}
	}

	public static void v(String msg) {
		if (isDebug) {
			Log.v(TAG, msg);
		}
	}

	public static void i(String tag, String msg) {
		if (isDebug) {
			Log.i(tag, msg);
		}
	}

	public static void i(String msg) {
		if (isDebug) {
			Log.i(TAG, msg);
		}
	}

	public static void d(String tag, String msg) {
		if (isDebug) {
			Log.d(tag, msg);
		}
	}

	public static void d(String msg) {
		if (isDebug) {
			Log.d(TAG,msg);
		}
	}

	public static void e(String tag, String msg) {
		if (isDebug) {
			Log.e(tag, msg);
		}
	}

	public static void e(String msg) {
		if (isDebug) {
			Log.e(TAG,msg);
		}
	}

}
