/*
 * Base for RSSI smoothers: readings arrive via onRange, loss via onOutOfRange, and calculateRSSI
 * yields the result, initially BAD_SIG.
 */
package com.zensadex.velbevo.scanner.filters;

public abstract class SignalFilter {

    public static final int BAD_SIG = -100;
    int filteredRSSI = BAD_SIG;
    FilterMode filterMode = null;

    public abstract void onRange(int rssi);

    public abstract void onOutOfRange();

    public abstract int calculateRSSI();
}
