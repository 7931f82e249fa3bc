package com.melrelix.beaconplus.sdk.Utils;

import android.bluetooth.BluetoothGatt;

import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Byte helpers of the BLE layer. Hex is uppercase without separators; integers are big-endian.
 */
public class Tools {
    private static final SecureRandom RANDOM = new SecureRandom();

    public static String bytesToHexString(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        if (bytes != null) {
            for (byte b : bytes) {
                builder.append(String.format(Locale.US, "%02X", b & 0xff));
            }
        }
        return builder.toString();
    }

    public static byte[] hexStringToByte(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    public static byte[] toByteArray(String hex) {
        return hexStringToByte(hex);
    }

    /**
     * One command for the control characteristic: 0x01, the length of opcode and payload, the
     * opcode, the payload, then zeros up to a whole number of 16-byte AES blocks.
     */
    public static byte[] getWriteData(byte opcode, byte[] payload) {
        byte[] data = new byte[(3 + payload.length + 15) / 16 * 16];
        data[0] = 0x01;
        data[1] = (byte) (payload.length + 1);
        data[2] = opcode;
        System.arraycopy(payload, 0, data, 3, payload.length);
        return data;
    }

    public static byte[] ranDomBytes(int n) {
        byte[] bytes = new byte[n];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    public static byte[] byteMerger(byte[] first, byte[] second) {
        byte[] merged = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, merged, first.length, second.length);
        return merged;
    }

    public static byte[] intToBytes(int value) {
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    public static int bytesToInt(byte[] bytes) {
        int value = 0;
        for (byte b : bytes) {
            value = (value << 8) | (b & 0xff);
        }
        return value;
    }

    public static byte[] toTwoByteArray(int value) {
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    public static int toInt(byte[] bytes) {
        return bytesToInt(bytes);
    }

    /** Copies len bytes of src into dst at offset and returns dst. */
    public static byte[] rewriteBytes(byte[] dst, int offset, int len, byte[] src) {
        System.arraycopy(src, 0, dst, offset, Math.min(len, src.length));
        return dst;
    }

    /**
     * The AD structures of an advertisement: "serviceData" (0x16) and "manufacturerData" (0xFF)
     * as hex including their UUID or company bytes, and "serviceUUIDs" (0x02, 0x03, 0x06, 0x07),
     * all in the order they come over the air. A key is absent when its structure is.
     */
    public static JSONObject decodeAdvData(byte[] scanRecord) {
        if (scanRecord == null) {
            return null;
        }
        JSONObject object = new JSONObject();
        JSONArray uuids = new JSONArray();
        try {
            int i = 0;
            while (i < scanRecord.length - 1) {
                int length = scanRecord[i] & 0xff;
                if (length == 0 || i + 1 + length > scanRecord.length) {
                    break;
                }
                int type = scanRecord[i + 1] & 0xff;
                byte[] data = Arrays.copyOfRange(scanRecord, i + 2, i + 1 + length);
                switch (type) {
                    case 0x16:
                        object.put("serviceData", bytesToHexString(data));
                        break;
                    case 0xFF:
                        object.put("manufacturerData", bytesToHexString(data));
                        break;
                    case 0x02:
                    case 0x03:
                    case 0x06:
                    case 0x07:
                        int size = type < 0x06 ? 2 : 16;
                        for (int j = 0; j + size <= data.length; j += size) {
                            uuids.put(bytesToHexString(Arrays.copyOfRange(data, j, j + size)));
                        }
                        break;
                    default:
                        break;
                }
                i += 1 + length;
            }
            if (uuids.length() > 0) {
                object.put("serviceUUIDs", uuids);
            }
        } catch (JSONException e) {
            return null;
        }
        return object;
    }

    /** Clears the system's cached services of this device (hidden BluetoothGatt.refresh). */
    public static boolean refreshDeviceCache(BluetoothGatt gatt) {
        try {
            Method refresh = gatt.getClass().getMethod("refresh");
            return (Boolean) refresh.invoke(gatt);
        } catch (Exception e) {
            return false;
        }
    }
}
