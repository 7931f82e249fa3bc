package com.zensadex.velbevo.scanner.utils;

import java.util.UUID;

/**
 * Reads an iBeacon frame from a raw advertisement: the manufacturer data (AD type 0xFF) of
 * company 0x004C with subtype 0x02 0x15, then the UUID (16 bytes), major and minor (2 bytes each,
 * big-endian) and the signed TX power at 1 m.
 */
public class IBeaconParser {
    private static final int FRAME_LENGTH = 25;

    /**
     * @return the index of the UUID's first byte, or -1 when the record holds no iBeacon frame
     */
    private static int uuidStart(byte[] scanRecord) {
        if (scanRecord == null) {
            return -1;
        }
        int i = 0;
        while (i < scanRecord.length - 1) {
            int length = scanRecord[i] & 0xFF;
            if (length == 0) {
                break;
            }
            if (i + length >= scanRecord.length) {
                break;
            }
            if ((scanRecord[i + 1] & 0xFF) == 0xFF && length >= FRAME_LENGTH + 1
                    && (scanRecord[i + 2] & 0xFF) == 0x4C && scanRecord[i + 3] == 0x00
                    && scanRecord[i + 4] == 0x02 && (scanRecord[i + 5] & 0xFF) == 0x15) {
                return i + 6;
            }
            i += length + 1;
        }
        return -1;
    }

    public static boolean isBeacon(byte[] scanRecord) {
        return uuidStart(scanRecord) > -1;
    }

    public static String getBeaconID(byte[] scanRecord) {
        if (!isBeacon(scanRecord)) {
            return null;
        }
        return getUUID(scanRecord).toString().toUpperCase() + ":" + getMajor(scanRecord) + ":" + getMinor(scanRecord);
    }

    public static UUID getUUID(byte[] scanRecord) {
        int start = uuidStart(scanRecord);
        long msb = 0;
        long lsb = 0;
        for (int i = 0; i < 8; i++) {
            msb = (msb << 8) | (scanRecord[start + i] & 0xFF);
            lsb = (lsb << 8) | (scanRecord[start + 8 + i] & 0xFF);
        }
        return new UUID(msb, lsb);
    }

    public static int getMajor(byte[] scanRecord) {
        int start = uuidStart(scanRecord) + 16;
        return ((scanRecord[start] & 0xFF) << 8) | (scanRecord[start + 1] & 0xFF);
    }

    public static int getMinor(byte[] scanRecord) {
        int start = uuidStart(scanRecord) + 18;
        return ((scanRecord[start] & 0xFF) << 8) | (scanRecord[start + 1] & 0xFF);
    }

    public static int getTxPower(byte[] scanRecord) {
        return scanRecord[uuidStart(scanRecord) + 20];
    }

    /**
     * Estimated distance in metres from the TX power at 1 m and the received signal.
     * Returns -1 when either is unknown (0).
     */
    public static double calculateDistance(int txPower, int rssi) {
        if (txPower == 0 || rssi == 0) {
            return -1.0;
        }
        double ratio = rssi * 1.0 / txPower;
        if (ratio < 1.0) {
            return Math.pow(ratio, 10);
        }
        return 0.89976 * Math.pow(ratio, 7.7095) + 0.111;
    }
}
