/*
 * Stand-in for the Sensoro beacon SDK, which can't be had: a beacon's advertising intervals, by the
 * index the app's Sensoro interval list uses (res/values/configuration.xml, adv_interval_values_sensoro).
 */
package com.sensoro.beacon.kit.constants;

public enum AdvertisingInterval {
    ADVERTISING_INTERVAL_100(100f), ADVERTISING_INTERVAL_152_5(152.5f), ADVERTISING_INTERVAL_211_25(211.25f),
    ADVERTISING_INTERVAL_318_75(318.75f), ADVERTISING_INTERVAL_417_5(417.5f), ADVERTISING_INTERVAL_546_25(546.25f),
    ADVERTISING_INTERVAL_760(760f), ADVERTISING_INTERVAL_852_5(852.5f), ADVERTISING_INTERVAL_1022_5(1022.5f),
    ADVERTISING_INTERVAL_1285(1285f);

    private final float ms;

    AdvertisingInterval(float ms) {
        this.ms = ms;
    }

    public static AdvertisingInterval getAdvertisingInterval(int index) {
        return values()[index];
    }

    /** The interval in milliseconds. */
    public static Float getAdvertisingIntervalValue(AdvertisingInterval interval) {
        return interval.ms;
    }
}
