/*
 * Keeps the last ten RSSI readings in a queue. On each calculateRSSI it trims the sorted window to
 * its middle four, averages those lying within 3 of their median, and adds a fixed bias of -4
 * taken from the medium affinity level. onRange only records readings, so the work happens when a
 * result is asked for, and fewer than ten readings yield BAD_SIG. onOutOfRange empties the queue,
 * so a fresh window must refill.
 */
package com.zensadex.velbevo.scanner.filters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class GaussianFilter extends SignalFilter {

    /**
     * Set to the negated affinity value by the constructor, so -4 by default; added to every
     * computed mean.
     */
    int bias = 0;
    private RssiQueue<Integer> rssiQueue = new RssiQueue<Integer>();
    private final String TAG = GaussianFilter.class.getSimpleName();

    public GaussianFilter() {
        filterMode = FilterMode.GAUSSIAN;
        // Looking up the medium level by its own value returns that level, so the bias here is -4.
        MSBeaconAffinity affinity = MSBeaconAffinity.getMSBeaconAffinityType(MSBeaconAffinity.MSBeaconAffinityMedium.value);
        setBias(-affinity.value);
    }

    @Override
    public void onRange(int rssi) {
        // Created with the filter, so a result before any reading is BAD_SIG. onOutOfRange clears
        // the queue but keeps the object.
        rssiQueue.put(rssi);
    }

    @Override
    public void onOutOfRange() {
        rssiQueue.clear();
        filteredRSSI = BAD_SIG;
    }

    @Override
    public int calculateRSSI() {
        filteredRSSI = getMeanRSSI();
        return filteredRSSI;
    }

    private int getMeanRSSI() {
        double deltaFactor = 3.0;

        List<Integer> list = rssiQueue.getSortedSignals();

        // A window is used only once full, so the first nine readings after creation or
        // onOutOfRange give BAD_SIG.
        if (list.size() < RssiQueue.MAX_SIZE) {
            return BAD_SIG;
        }

        List<Integer> subList = new ArrayList<>();
        // Indices 3 to 6 of the ten sorted values drop the three lowest and the three highest
        // readings.
        for (int i = 3; i < 7; i++) {
            subList.add(list.get(i));
        }
        list = subList;

        double median;
        int sum = 0;
        int elementsUsed = 0;
        int len = list.size();
        if (1 == len) {
            median = list.get(0);
        } else {
            if (len % 2 == 0) {
                median = (list.get(len / 2 - 1) + (double) list.get(len / 2)) / 2.0;
            } else {
                median = list.get(len / 2);
            }
        }
        for (int i = 0; i < len; i++) {
            int value = list.get(i);
            // Keeps only negative readings within 3 of the median. E.g. middle values
            // -72,-71,-70,-69: median -70.5, all four kept, sum -282, and -282/4 truncates toward
            // zero to -70, which the bias then makes -74.
            if (value < 0 && Math.abs(value - median) < deltaFactor) {
                sum += value;
                elementsUsed++;
            }
        }

        int meanRssi;
        if (elementsUsed > 0) {
            meanRssi = sum / elementsUsed;
        } else {
            // Falls back to the previous result as it was: it already carries a bias, so the one
            // added below is taken off first.
            meanRssi = filteredRSSI - getBias();
        }

        meanRssi += getBias();

        return meanRssi;
    }

    public void setBias(int bias) {
        this.bias = bias;
    }

    public int getBias() {
        return this.bias;
    }

    public class RssiQueue<E> {
        /**
         * Capacity of the sliding window, and the count getMeanRSSI requires.
         */
        public static final int MAX_SIZE = 10;
        private LinkedList<E> list = new LinkedList<>();

        public RssiQueue() {
        }

        public RssiQueue(RssiQueue<E> copyFrom) {
            for (int i = 0; i < copyFrom.list.size(); ++i) {
                this.put(copyFrom.list.get(i));
            }
        }

        public void put(E object) {
            // When full, the oldest reading is dropped, so the queue holds the latest values in
            // arrival order.
            if (size() >= MAX_SIZE) {
                list.removeFirst();
            }
            list.addLast(object);
        }

        /**
         * Integer mean truncated by int division, or 0 when the queue is empty.
         */
        public int getMean() {
            if (isEmpty()) {
                return 0;
            }

            int n = size();
            int sum = 0;
            for (int i = 0; i < n; ++i) {
                sum += (Integer) list.get(i);
            }

            return sum / n;
        }

        public E peek() {
            return list.getFirst();
        }

        public boolean isEmpty() {
            return list.isEmpty();
        }

        public int size() {
            return list.size();
        }

        public void clear() {
            list.clear();
        }

        /**
         * Always returns MAX_SIZE entries, filling slots past the stored readings with 1; sorting
         * places those after every reading below 1.
         */
        public Integer[] asArray(boolean sort) {
            Integer[] signals = new Integer[MAX_SIZE];
            for (int i = 0; i < MAX_SIZE; ++i) {
                if (list.size() <= i) {
                    signals[i] = 1;
                } else {
                    signals[i] = (Integer) list.get(i);
                }
            }

            if (sort) {
                Arrays.sort(signals);
            }
            return signals;
        }

        /**
         * Copies the readings into a new list before sorting, so the queue keeps its arrival
         * order.
         */
        public List<Integer> getSortedSignals() {
            List<Integer> signals = new ArrayList<>();
            for (E signal : this.list) {
                signals.add((Integer) signal);
            }
            Collections.sort(signals);
            return signals;
        }
    }

    private enum MSBeaconAffinity {
        MSBeaconAffinityNone(0), MSBeaconAffinityLow(3), MSBeaconAffinityMedium(4), MSBeaconAffinityHigh(5);

        public int value;

        MSBeaconAffinity(int value) {
            this.value = value;
        }

        /**
         * Returns the level whose value matches, or the medium level when none does.
         */
        protected static MSBeaconAffinity getMSBeaconAffinityType(int val) {
            for (MSBeaconAffinity e : values()) {
                if (e.value == val) {
                    return e;
                }
            }
            return MSBeaconAffinityMedium;
        }
    }
}
