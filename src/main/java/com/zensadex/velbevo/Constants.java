package com.zensadex.velbevo;

/**
 * Constants
 * <p>
 * This class holds the constant values used in code
 */
public class Constants {

    public class HardwareType {
        public static final int INDOOR_BEACON = 1;
        public static final int OUTDOOR_BEACON = 2;
        public static final int POCKET_BEACON = 3;
        public static final int KEYCHAIN_BEACON = 4;
        public static final int LONG_RANGE_BEACON = 5;
    }

    /**
     * Offset added to a TX_POWER_VALUES index before the Sensoro lookup, so index 3 becomes 7.
     */
    public static final int CORRECTION_INDEX = 4;

    /**
     * Thirteen entries, indexed 0..12 by the interval index, as the Minew interval spinner.
     */
    public static final double[] ADV_INT_VALUES = {100, 200, 300, 400, 500, 600, 700, 800, 900, 1000, 2000, 3000, 4000};

    /**
     * Eight entries, indexed 0..7 by the power index.
     */
    public static final int[] TX_POWER_VALUES = {-30, -20, -16, -12, -8, -4, 0, 4};
}
