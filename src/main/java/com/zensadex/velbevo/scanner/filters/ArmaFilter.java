/*
 * Smooths RSSI with an exponential moving average, using one coefficient shared by all instances.
 */
package com.zensadex.velbevo.scanner.filters;

public class ArmaFilter extends SignalFilter {
    private static final double DEFAULT_ARMA_COEFFICIENT = 0.15;
    private static double sArmaCoefficient = DEFAULT_ARMA_COEFFICIENT;
    private final String TAG = ArmaFilter.class.getSimpleName();

    public ArmaFilter() {
        filterMode = FilterMode.ARMA;
    }

    @Override
    public void onRange(int rssi) {
        // The first reading after creation or onOutOfRange seeds the average.
        if (filteredRSSI == BAD_SIG) {
            filteredRSSI = rssi;
        }
        // E.g. coefficient 0.15, estimate -70, reading -80: -70 - 1.5 = -71.5, stored as -71 by
        // the compound assignment's int cast.
        filteredRSSI -= sArmaCoefficient * (filteredRSSI - rssi);
    }

    @Override
    public void onOutOfRange() {
        filteredRSSI = BAD_SIG;
    }

    @Override
    public int calculateRSSI() {
        return filteredRSSI;
    }

    /**
     * Static, so the new speed affects every ARMA filter at once.
     */
    public static void setUpdateSpeed(double updateSpeed) {
        if (updateSpeed < 0.1 || updateSpeed > 0.5) {
            throw new IllegalArgumentException("The ARMA filter update speed must be between 0.1 and 0.5");
        }
        sArmaCoefficient = updateSpeed;
    }
}
