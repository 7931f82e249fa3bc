/*
 * Parses the Eddystone part of one raw scan record into the Beacon given to the constructor. setUp
 * trims trailing zero bytes, takes everything from offset 11 as service data and dispatches on its
 * first byte: UID frames fill namespace and instance, URL frames fill the URL (decoded by
 * EddyStoneUrlUtils) and TX power, and TLM frames fill battery percentage, temperature and
 * transmission interval. Other frame types leave the beacon unchanged. isEddyStone is a separate
 * static test for the Eddystone service UUID bytes.
 */
package com.zensadex.velbevo.scanner;

import android.os.ParcelUuid;

import com.zensadex.velbevo.scanner.utils.MSLogger;

import java.util.Arrays;

public class EddyStoneParser {
    /**
     * Battery bounds in millivolts, mapped linearly onto 0 to 100 percent.
     */
    private static final int MAX_VOLT = 3000;
    private static final int MIN_VOLT = 2000;

    static final int MAX_EXPECTED_TX_POWER = 20;
    static final int MIN_EXPECTED_TX_POWER = -100;

    static final byte URL_FRAME_TYPE = (byte) 0x10;
    static final byte UID_FRAME_TYPE = (byte) 0x00;
    static final byte TLM_FRAME_TYPE = (byte) 0x20;

    static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

    ParcelUuid TEST_SERVICE_UUID = ParcelUuid
            .fromString("0000FEAA-0000-1000-8000-00805F9B34FB");

    private Beacon mBeacon;

    public EddyStoneParser(Beacon beacon) {
        mBeacon = beacon;
    }

    public static boolean isEddyStone(byte[] scannedRawData) {
        // 0xAA,0xFE is the Eddystone 16-bit service UUID 0xFEAA in little-endian order, as it
        // appears in raw advertising data.
        return indexOfByte(scannedRawData, new byte[]{(byte) 0xAA, (byte) 0xFE}) > -1;

    }

    public Beacon setUp(byte[] scannedRawData) {
        parseServiceData(scannedRawData);
        return mBeacon;
    }

    private void parseServiceData(byte[] scannedRawData) {
        // Scans back to the last non-zero byte so zero padding is excluded; a 31-byte record whose
        // last non-zero byte is at index 17 gives end 18 and seven service-data bytes.
        int end = 12;
        for (int i = scannedRawData.length - 1; i > -1; i--) {
            byte scannedDatum = scannedRawData[i];
            if (scannedDatum != 0) {
                end = i + 1;
                break;
            }
        }
        // Records of 11 bytes or fewer, or whose data ends before index 11, carry no frame type
        // and are rejected.
        if (scannedRawData.length <= 11 || end <= 11) {
            MSLogger.log("Invalid Eddystone frame");
            return;
        }
        byte[] serviceDataBytes = Arrays.copyOfRange(scannedRawData, 11, end);
        switch (serviceDataBytes[0]) {
            case UID_FRAME_TYPE:
                setUidData(serviceDataBytes);
                break;

            case URL_FRAME_TYPE:
                setURL(serviceDataBytes);
                setTxPower(serviceDataBytes);
                break;
            case TLM_FRAME_TYPE:
                setTLMData(serviceDataBytes);
                break;
        }
    }

    /**
     * TLM layout: [1] version, [2..3] battery voltage, [4..5] 8.8 temperature, [6..9]
     * advertisement count, [10..13] uptime. Each field is read only if the frame is long enough
     * and keeps its default otherwise; a wrong version is logged but parsing continues.
     */
    private void setTLMData(byte[] serviceData) {
        int battery = 0;
        double onTime = -1;
        double temp = 0;
        double advCnt = -1;
        if (serviceData.length > 2 && serviceData[1] == 0x00) {
            // Version 0 is supported
        } else {
            MSLogger.error(mBeacon.getDeviceAddress() + ": Invalid TLM version, only 0 is supported");
        }
        if (serviceData.length >= 4) {
            byte[] vBattBytes = new byte[]{serviceData[2], serviceData[3]};
            battery = intFromBytes(vBattBytes);
        }
        if (serviceData.length >= 6) {
            temp = from88FixedPoint(serviceData[4], serviceData[5]);
        }
        if (serviceData.length >= 10) {
            byte[] advCountBytes = new byte[]{serviceData[6], serviceData[7],
                    serviceData[8], serviceData[9]};
            advCnt = intFromBytes(advCountBytes);
        }
        if (serviceData.length >= 14) {
            byte[] onTimeBytes = new byte[]{serviceData[10], serviceData[11],
                    serviceData[12], serviceData[13]};
            onTime = intFromBytes(onTimeBytes);
        }
        if (onTime > -1 && advCnt > -1) {
            onTime = onTime * 100;
            // The uptime count is multiplied by 100 before division; with an uptime count of 50
            // and a count of 100 this gives (5000 / 100) * 3 = 150.
            mBeacon.setTransmissionInterval((int) ((onTime / advCnt) * 3));
        }
        double batteryLevel = batteryLevelInPercent(battery);
        mBeacon.setBatteryPercentage((int) batteryLevel);
        mBeacon.setTemperature((int) temp);
    }

    /**
     * Linear between MIN_VOLT and MAX_VOLT: 2500 mV gives (500 / 1000) * 100 = 50, and anything at
     * or above 3000 mV gives 100.
     */
    private double batteryLevelInPercent(double battery) {
        double batteryLevel = 0;
        if (battery >= MAX_VOLT)
            batteryLevel = 100;
        else
            batteryLevel = ((battery - MIN_VOLT) / (MAX_VOLT - MIN_VOLT)) * 100;
        return batteryLevel;
    }

    private void setTxPower(byte[] serviceData) {
        if (serviceData.length < 2) {
            return;
        }
        // The byte is kept signed, so 0xEC becomes -20.
        int txPower = serviceData[1];
        mBeacon.setEddyStoneTxPower(txPower);
    }

    private void setURL(byte[] serviceData) {
        String url = EddyStoneUrlUtils.decodeUrl(serviceData);
        mBeacon.setUrl(url);
    }

    /**
     * Returns the first start index where every byte of innerArray matches, or -1.
     */
    private static int indexOfByte(byte[] outerArray, byte[] innerArray) {
        for (int i = 0; i < outerArray.length - innerArray.length; i++) {
            boolean match = true;
            for (int j = 0; j < innerArray.length; j++) {
                if (outerArray[i + j] != innerArray[j]) {
                    match = false;
                    break;
                }
            }
            if (match) {
                return i;
            }
        }
        return -1;
    }

    protected void setUidData(byte[] bytes) {
        StringBuilder namespace = new StringBuilder();
        StringBuilder instance = new StringBuilder();

        // Bytes 2 to 11 give the 10-byte namespace and bytes 12 to 17 the 6-byte instance, each as
        // lowercase hex padded to two digits, so 0x0A appends "0a".
        for (int i = 2; i < bytes.length; i++) {
            String hex = Integer.toHexString(bytes[i] & 0xFF);
            if (hex.length() == 1) {
                hex = "0" + hex;
            }
            if (i <= 11) {
                namespace.append(hex);
            } else if (i <= 17) {
                instance.append(hex);
            }
        }

        String namespaceStr = namespace.toString();
        String instanceStr = instance.toString();

        // A frame shorter than 18 bytes yields short strings and sets neither field.
        if (namespaceStr.length() == 20 && instanceStr.length() == 12) {
            mBeacon.setNamespace(namespaceStr);
            mBeacon.setInstance(instanceStr);
        } else {
            MSLogger.log("Invalid UID frame");
        }
    }

    // Signed 8.8 fixed point: signed integer byte followed by an unsigned fraction byte
    private static double from88FixedPoint(byte integerByte, byte fractionByte) {
        // One step of the fraction byte, 1/256. For 0x19,0x80 the result is 25 + 128/256 = 25.5;
        // for 0xFF,0x80 the integer part goes -1 to 255 to -1, giving -0.5.
        double epsilon = 0.00390625;
        double integerPart = integerByte;
        if (integerByte < 0) {
            integerPart += 256;
        }
        double fraction = fractionByte;
        if (fractionByte < 0) {
            fraction += 256;
        }
        if (integerPart >= 128) {
            integerPart -= 256;
        }
        return integerPart + epsilon * fraction;
    }

    /**
     * Big-endian unsigned combination, so {0x0B, 0xB8} gives 11 * 256 + 184 = 3000.
     */
    private static int intFromBytes(byte[] data) {
        int value = 0;
        for (int i = 0; i < data.length; i++) {
            int shift = (data.length - 1 - i);
            int val = data[i];
            if (val < 0) {
                val += 256;
            }
            value = (int) (value + val * Math.pow(256, shift));
        }
        return value;
    }


}
