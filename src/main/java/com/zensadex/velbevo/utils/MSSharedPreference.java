/*
 * Wraps one private SharedPreferences file with typed put/get overloads. The fact methods are
 * aliases that store booleans, ints, longs and strings in the same file and key space as the
 * settings. Every write goes through apply(), so later reads in the process see it at once while
 * it reaches disk in the background.
 */
package com.zensadex.velbevo.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's stored settings and rule-engine facts, kept in the SharedPreferences file
 * MSConstants.SHARED_PREFERENCE_KEY. Each overload stores with its own type.
 */
public class MSSharedPreference {

    /**
     * The file is looked up on every call. Android keeps one instance per file name in a process,
     * so all methods here see the same data.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(MSConstants.SHARED_PREFERENCE_KEY, Context.MODE_PRIVATE);
    }

    public static void put(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    /**
     * A key must be read with the getter of the type it was stored with. Reading a key stored as
     * an int with getLong throws ClassCastException.
     */
    public static void put(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    public static void put(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static void put(Context context, String key, float value) {
        prefs(context).edit().putFloat(key, value).apply();
    }

    public static String getString(Context context, String key, String defaultValue) {
        return prefs(context).getString(key, defaultValue);
    }

    public static long getLong(Context context, String key, long defaultValue) {
        return prefs(context).getLong(key, defaultValue);
    }

    public static int getInt(Context context, String key, int defaultValue) {
        return prefs(context).getInt(key, defaultValue);
    }

    public static float getFloat(Context context, String key, float defaultValue) {
        return prefs(context).getFloat(key, defaultValue);
    }

    public static void setFact(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static boolean getFact(Context context, String key, boolean defaultValue) {
        return prefs(context).getBoolean(key, defaultValue);
    }

    /**
     * Java picks the overload by the argument's static type. setFactDict(context, key, 5) stores
     * an int, so reading it back needs getFactDict with an int default, not 5L.
     */
    public static void setFactDict(Context context, String key, int value) {
        put(context, key, value);
    }

    public static void setFactDict(Context context, String key, long value) {
        put(context, key, value);
    }

    public static void setFactDict(Context context, String key, String value) {
        put(context, key, value);
    }

    public static int getFactDict(Context context, String key, int defaultValue) {
        return getInt(context, key, defaultValue);
    }

    public static long getFactDict(Context context, String key, long defaultValue) {
        return getLong(context, key, defaultValue);
    }

    /**
     * Removes every key in the file, settings and facts alike, not only the rule-engine facts.
     */
    public static void clearAllKeys(Context context) {
        prefs(context).edit().clear().apply();
    }
}
