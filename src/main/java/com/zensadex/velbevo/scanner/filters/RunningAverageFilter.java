/*
 * Smooths RSSI by averaging a window of the latest readings. onRange feeds the window,
 * calculateRSSI computes the mean and stores it in filteredRSSI, and onOutOfRange empties the
 * window.
 */
package com.zensadex.velbevo.scanner.filters;

import java.util.LinkedList;

/**
 * Mean of the last readings, or BAD_SIG when there are none.
 */
public class RunningAverageFilter extends SignalFilter {
    private static final int WINDOW_SIZE = 10;
    private final LinkedList<Integer> readings = new LinkedList<>();

    public RunningAverageFilter() {
        filterMode = FilterMode.RUNNING_AVERAGE;
    }

    @Override
    public void onRange(int rssi) {
        // Once ten readings are held, the oldest is dropped before the new one is added, so the
        // window never grows past WINDOW_SIZE.
        if (readings.size() >= WINDOW_SIZE) {
            readings.removeFirst();
        }
        readings.addLast(rssi);
    }

    @Override
    public void onOutOfRange() {
        readings.clear();
        filteredRSSI = BAD_SIG;
    }

    @Override
    public int calculateRSSI() {
        if (readings.isEmpty()) {
            filteredRSSI = BAD_SIG;
        } else {
            int sum = 0;
            for (int rssi : readings) {
                sum += rssi;
            }
            // Integer division truncates toward zero: readings of -70 and -71 sum to -141, and
            // -141 / 2 gives -70.
            filteredRSSI = sum / readings.size();
        }
        return filteredRSSI;
    }
}
