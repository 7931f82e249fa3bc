/*
 * Three latency levels, each carrying a fixed integer that getValue returns.
 */
package com.zensadex.velbevo.utils;

public enum LatchLatency {
    HIGH(7),
    MEDIUM(5),
    LOW(3);

    private int value;

    LatchLatency(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
