/*
 * Gathers shared values: API endpoints, shared-preference key names, request codes, error texts,
 * timing and scan settings, RSSI thresholds and event names. All members are compile-time or
 * static-final values, so reading them needs no setup. The date formats are the only members that
 * are objects with state. The nested VolleyRequests codes decide how UrlConnectionBuilder builds a
 * URL and handles the reply.
 */
package com.zensadex.velbevo.utils;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Constants class defining all the constants used across the app
 */
public class MSConstants {
    public static final String API_VERSION_URL = "https://sdk-api.example/api/1.0/";
    public static final String API_VERSION_URL_V2 = "https://sdk-api.example/api/2.0/";
    public static final String API_BEACON_URL = "https://sdk-api.example/api/2.0/beacons/";
    public static final String API_RULE_URL = "https://sdk-api.example/api/2.0/rules/";
    public static final String API_EVENT_LOGGER_URL = "https://sdk-api.example/api/2.0/eventlogger/";
    public static final String API_BASE_URL = "https://sdk-api.example/api/";

    public static final SimpleDateFormat iso8601Format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    /**
     * The T and Z are quoted literals, so the Z is printed or matched as text and carries no zone
     * information. The zone comes from the formatter's own setting.
     */
    public static final SimpleDateFormat apiDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);

    public static final String VELBEVO_NOTIFICATION_ID = "velbevo_notification";


    /**
     * Evaluates to 10000, on the same thousands scaling as RANGING_WAIT_DURATION's 15 seconds.
     */
    public static final int BEACON_CACHE_DURATION = 10*1000;
    /**
     * These three package-private values equal the LatchLatency weights: HIGH 7, MEDIUM 5 and LOW
     * 3.
     */
    static final int HIGH_LATENCY = 7;
    static final int MEDIUM_LATENCY = 5;
    static final int LOW_LATENCY = 3;
    public static final int MIN_BROADCAST_DELAY = 1000;

    /**
     * MIN and MAX bound scan durations to the range 20 through 30000. The active and passive
     * defaults, 1000 and 3100, both fall inside it.
     */
    public static final int BLE_SCAN_DURATION_MIN = 20;
    public static final int BLE_SCAN_DURATION_MAX = 30000;
    public static final int BLE_SCAN_DURATION_ACTIVE = 1000;
    public static final int BLE_SCAN_DURATION_PASSIVE = 3100;
    public static final int BLE_SCAN_DURATION_ACTIVE_V7 = 3100;
    /**
     * Active and passive factors are 1 and 3, so the passive factor is three times the active one.
     */
    public static final int BLE_SCAN_ACTIVE_FACTOR = 1;
    public static final int BLE_SCAN_PASSIVE_FACTOR = 3;

    /*
     * runtime permissions
     */
    public static final int REQUEST_LOCATION_PERMISSION = 101;
    public static final String FILTER_ACCOUNT_BEACONS_ON_RANGING = "filter_account_beacons";

    public static final String SHARED_PREFERENCE_KEY = "VelbevoSDK";
    /**
     * DEVELOPER_TOKEN, ORGANIZATION_ID and IS_DATA_PRESENT are read and written through
     * MSSharedPreference in UrlConnectionBuilder. There, a missing organization id defaults to -1
     * and a missing token to an empty string.
     */
    public static final String DEVELOPER_TOKEN = "developer_token";
    public static final String ORGANIZATION_ID = "organization_id";
    public static final String BLE_SCAN_DURATION_ACTIVE_KEY = "scandurationactive";
    public static final String BLE_SCAN_DURATION_PASSIVE_KEY = "scandurationpassive";
    public static final String BEACON_AFFINITY_KEY = "msbeaconaffinity";
    public static final String REGION_IDENTIFIER = "region_identifier";
    public static final String COLOUR_WHITE = "white";
    public static final String ANALYTICS_EMAIL = "analytics_email";
    public static final String ANALYTICS_GENDER = "analytics_gender";
    public static final String ANALYTICS_AGE = "analytics_age";
    public static final String ANALYTICS_FIRST_NAME = "analytics_first_name";
    public static final String ANALYTICS_LAST_NAME = "analytics_last_name";
    public static final String IS_DATA_PRESENT = "DataPresent";

    // Request codes
    public class VolleyRequests {
        /**
         * Request codes read by UrlConnectionBuilder. ANALYTICS_POST, WEBHOOK_POST and
         * WEBHOOK_POST_PENDING get a URL without the organization parameter, and only the two list
         * codes follow page links. Codes 66 and 67 are distinct, so pending webhook replies can
         * delete their queued row.
         */
        public static final int LIST_OF_BEACONS = 44;
        public static final int LIST_OF_RULES = 55;
        public static final int ANALYTICS_POST = 77;
        public static final int WEBHOOK_POST = 66;
        public static final int WEBHOOK_POST_PENDING = 67;
    }

    public static final String UUID = "F94DBB23-2266-7822-3782-57BEAC0952AC";
    public static final String SYNC_PLACES = "sync_places";

    public static final String ERROR_BLUETOOTH_NOT_FOUND = "Bluetooth not found in your device";
    public static final String ERROR_BLE_NOT_SUPPORTED = "BLE not supported on your device";
    public static final String ERROR_LOCATION_SERVICES = "Location Services not enabled";
    public static final String ERROR_BEACON_SYNC_FAILURE = "Beacon could not be synced";
    public static final String ERROR_RULE_SYNC_FAILURE = "Rule could not be synced";
    /**
     * A constant false, so code branching on it is fixed at compile time.
     */
    public static final boolean IS_DEBUG = false;

    public static final String LAST_EVENT_TIME_KEY = "BSLastEventTime";
    public static final String LAST_SESSION_KEY = "BSLastEventSessionId";
    public static final String LAST_EVENT_LOCATION_LAT_KEY = "BSLastEventLatitude";
    public static final String LAST_EVENT_LOCATION_LONG_KEY = "BSLastEventLongitude";
    /**
     * 15 * 60 evaluates to 900 seconds.
     */
    public static final int ANALYTICS_SESSION_DURATION = 15 * 60; // seconds
    public static final int ANALYTICS_SESSION_DISTANCE = 1000; // meters

    public static final double EVENT_LOG_VERSION = 2.0;

    public static final String EVENT_EXITED_BEACON = "EXITED_BEACON";
    public static final String EVENT_RANGED_BEACON = "RANGED_BEACON";
    public static final String EVENT_CAMPED_BEACON = "CAMPED_BEACON";
    public static final String EVENT_ENTERED_REGION = "ENTERED_REGION";
    public static final String EVENT_EXITED_REGION = "EXITED_REGION";

    /**
     * Entry needs a signal 10 dB stronger (less negative) than exit. A reading of -80 is above the
     * exit threshold but below the entry one.
     */
    public static final int RSSI_ENTRY_THRESHOLD = -75;
    public static final int RSSI_EXIT_THRESHOLD = -85;

    // 15 seconds
    public static final long RANGING_WAIT_DURATION = 15 * 1000;

    public static final byte UID_FRAME_TYPE = 0X00;
    public static final byte URL_FRAME_TYPE = 0X10;
    public static final byte TLM_FRAME_TYPE = 0X20;

}
