/*
 * Stand-in for the Sensoro beacon SDK, which can't be had: a beacon's transmit power levels. Only
 * the levels the app reaches (its eight power choices, shifted by 4) with their dBm on model "C0".
 */
package com.sensoro.beacon.kit.constants;

public enum TransmitPower {
    LEVEL4(-30), LEVEL5(-20), LEVEL6(-16), LEVEL7(-12), LEVEL8(-8), LEVEL9(-4), LEVEL10(0), LEVEL11(4);

    private final int dBm;

    TransmitPower(int dBm) {
        this.dBm = dBm;
    }

    public static TransmitPower getTransmitPower(int level) {
        return valueOf("LEVEL" + level);
    }

    /** The power in dBm; every model the app names ("C0") uses this scale. */
    public static int getTransmitPowerValue(TransmitPower power, String model) {
        return power.dBm;
    }
}
