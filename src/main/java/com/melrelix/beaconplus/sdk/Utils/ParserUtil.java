/*
 * Classifies a received byte array into one of the type_ constants by its leading bytes.
 */
package com.melrelix.beaconplus.sdk.Utils;

public class ParserUtil {

    public static final int type_unlock = 1;
    public static final int type_reset = 2;
    public static final int type_unlock_count = 3;
    public static final int type_battery = 4;
    public static final int type_ring = 5;
    public static final int type_ota = 6;
    public static final int type_info = 7;
    public static final int type_err = 8;
    public static final int type_default = 0;

    /**
     * 1, 2 followed by 1 to 6 gives unlock through ota; 1, 3, 11 gives info; 0xFF, 2 gives err;
     * anything else gives 0. Byte 0 is masked with 0xff because Java bytes are signed and 0xFF
     * reads as -1. The comparisons short-circuit, so later bytes are read only while earlier ones
     * match, and an empty array throws.
     */
    public static int getReceiveType(byte[] bytes) {
        if (bytes[0] == 1 && bytes[1] == 2 && bytes[2] == 1) {
            return type_unlock;
        } else if (bytes[0] == 1 && bytes[1] == 2 && bytes[2] == 2) {
            return type_reset;
        } else if (bytes[0] == 1 && bytes[1] == 2 && bytes[2] == 3) {
            return type_unlock_count;
        } else if (bytes[0] == 1 && bytes[1] == 2 && bytes[2] == 4) {
            return type_battery;
        } else if (bytes[0] == 1 && bytes[1] == 2 && bytes[2] == 5) {
            return type_ring;
        } else if (bytes[0] == 1 && bytes[1] == 2 && bytes[2] == 6) {
            return type_ota;
        } else if (bytes[0] == 1 && bytes[1] == 3 && bytes[2] == 11) {
            return type_info;
        } else if ((bytes[0] & 0xff) == 255 && bytes[1] == 2) {
            return type_err;
        }
        return type_default;
    }

}
