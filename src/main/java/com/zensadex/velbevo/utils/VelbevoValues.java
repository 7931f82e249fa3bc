/*
 * Holds process-wide switches for rule processing, bug tracking and analytics, all on by default,
 * plus an analytics post interval of 20. Each public static field can be read or written directly
 * or through its setter, and the setters add no checks. The fields have initial values only, so
 * each process start restores these defaults.
 */
package com.zensadex.velbevo.utils;

public class VelbevoValues {
    public static boolean ruleProcessingEnabled = true;

    public static boolean bugTrackingEnabled = true;

    public static boolean analyticsEnabled = true;

    /**
     * Starts at 20; any int, including zero or a negative number, is accepted by the setter.
     */
    public static int analyticsPostInterval = 20;

    /**
     * @param ruleProcessingEnabled true/false
     */
    public static void setRuleProcessingEnabled(boolean ruleProcessingEnabled) {
        VelbevoValues.ruleProcessingEnabled = ruleProcessingEnabled;
    }

    /**
     * @param bugTrackingEnabled true/false
     */
    public static void setBugTrackingEnabled(boolean bugTrackingEnabled) {
        VelbevoValues.bugTrackingEnabled = bugTrackingEnabled;
    }

    /**
     * @param analyticsEnabled true/false
     */
    public static void setAnalyticsEnabled(boolean analyticsEnabled) {
        VelbevoValues.analyticsEnabled = analyticsEnabled;
    }

    /**
     * @param analyticsPostInterval interval for posting analytics data on the server
     */
    public static void setAnalyticsPostInterval(int analyticsPostInterval) {
        VelbevoValues.analyticsPostInterval = analyticsPostInterval;
    }
}
