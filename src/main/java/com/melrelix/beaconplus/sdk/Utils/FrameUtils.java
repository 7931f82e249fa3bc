/*
 * Builds the raw byte payloads written to beacon slots over a connection, and classifies frames
 * either from an advertisement record or from a frame read back over the connection. Most slot
 * builders begin with four header bytes. Payloads over 16 bytes go out as several packets in the
 * layout of buildMultiPackageSlotData, and buildNewiBeaconSlotData builds those same header bytes
 * by hand. Validators for the same fields, an RSSI distance estimate and UUID formatting complete
 * the set.
 */
package com.melrelix.beaconplus.sdk.Utils;

import com.melrelix.beaconplus.sdk.enums.FrameType;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FrameUtils {

    /**
     * Splits data into 16-byte chunks and prefixes each with four bytes. Byte 0 has bit 7 set, bit
     * 6 set only on the last packet, and the index in the low six bits; byte 1 is the chunk
     * length; bytes 2 and 3 are type and settingsEnableItem. Example: 20 bytes give a 20-byte
     * packet with header 0x80 and length 16, then an 8-byte packet with header 0xC1 (11000001) and
     * length 4. A multiple of 16 makes the last chunk full, and empty data gives no packets.
     */
    public static byte[][] buildMultiPackageSlotData(byte[] data, byte type, byte settingsEnableItem) {
        int multiCount = data.length / 16;
        int lastLenth = data.length % 16;
        byte[][] raws;
        if (lastLenth > 0) {
            raws = new byte[multiCount + 1][];

        } else {
            raws = new byte[multiCount][];
            lastLenth = 16;
        }

        for (int i = 0; i < raws.length; i++) {
            byte[] oneRaw;
            if (i == raws.length - 1) {
                oneRaw = new byte[lastLenth + 4];
            } else {
                oneRaw = new byte[20];
            }
            String index = Integer.toString(i, 2);
            StringBuilder frameTypeBuilder = new StringBuilder();

            frameTypeBuilder.append("1");
            if (i == raws.length - 1) {
                frameTypeBuilder.append("1");
            } else {
                frameTypeBuilder.append("0");
            }
            // Pads the binary index to six digits. From 64 chunks on the index needs seven, the
            // string passes eight characters and decodeBinaryString returns 0 for that header.
            for (int len = 0; len < 6 - index.length(); len++) {
                frameTypeBuilder.append("0");
            }
            frameTypeBuilder.append(index);
            byte frameByte = FrameUtils.decodeBinaryString(frameTypeBuilder.toString());
            oneRaw[0] = frameByte;
            if (i == raws.length - 1) {
                oneRaw[1] = (byte) lastLenth;
            } else {
                oneRaw[1] = (byte) 16;
            }
            oneRaw[2] = type;
            oneRaw[3] = settingsEnableItem;
            if (i == raws.length - 1) {
                Tools.rewriteBytes(oneRaw, 4, oneRaw.length - 4, Arrays.copyOfRange(data, i * 16, data.length));
            } else {
                Tools.rewriteBytes(oneRaw, 4, oneRaw.length - 4, Arrays.copyOfRange(data, i * 16, (i + 1) * 16));
            }
            raws[i] = oneRaw;
        }
        return raws;
    }


    /**
     * Fills a 19-byte frame from URLEncodeDecoder.encodeUri. When the last encoded byte is an
     * expansion code it goes to byte 18 and the bytes before it start at byte 0; otherwise all of
     * them start at byte 0 and byte 18 is 0xFF.
     */
    public static byte[] buildNewUrlSlotData(String urlString) {
        byte[] rawBeaconFrame = new byte[19];
        byte[] urlData = URLEncodeDecoder.encodeUri(urlString);
        boolean hasExpansion = URLEncodeDecoder.hasExpansion(urlData[urlData.length - 1]);
        if (hasExpansion) {
            Tools.rewriteBytes(rawBeaconFrame, 0, urlData.length - 1, urlData);
            rawBeaconFrame[18] = urlData[urlData.length - 1];
        } else {
            Tools.rewriteBytes(rawBeaconFrame, 0, urlData.length, urlData);
            rawBeaconFrame[18] = (byte) 0xFF;
        }
        return rawBeaconFrame;
    }

    public static byte[] buildNewHTSlotData() {
        byte[] rawBeaconFrame = new byte[4];
        rawBeaconFrame[0] = 0;
        rawBeaconFrame[1] = 0;
        rawBeaconFrame[2] = (byte) 0xA1;
        rawBeaconFrame[3] = 0x01;
        return rawBeaconFrame;
    }

    /**
     * Bytes 2 and 3 carry the pairs that getConnectedFrameType reads: 0x20 0x00 for TLM, and 0xA1
     * with 0x01, 0x03 or 0x05 for the sensor frames. Any other type returns four zero bytes.
     */
    public static byte[] buildNewDynamicSlotData(FrameType frameType) {
        byte[] rawBeaconFrame = new byte[4];
        rawBeaconFrame[0] = 0;
        rawBeaconFrame[1] = 0;
        byte byte2;
        byte byte3;

        switch (frameType) {
            case FrameTLM:

                byte2 = (byte) 0x20;
                byte3 = (byte) 0x00;
                break;
            case FrameHTSensor:

                byte2 = (byte) 0xA1;
                byte3 = (byte) 0x01;
                break;
            case FrameAccSensor:

                byte2 = (byte) 0xA1;
                byte3 = (byte) 0x03;
                break;
            case FrameLightSensor:
                byte2 = (byte) 0xA1;
                byte3 = (byte) 0x05;
                break;
            default:
                return rawBeaconFrame;
        }
        rawBeaconFrame[2] = byte2;
        rawBeaconFrame[3] = byte3;
        return rawBeaconFrame;
    }


    /**
     * The header is 0, 16 (the payload length, 10 + 6), 0, 0xFF. It is followed by a 10-byte
     * namespace from 20 hex characters at offset 4 and a 6-byte instance from 12 hex characters at
     * offset 14. A null or wrong-length string is skipped and leaves its bytes zero rather than
     * throwing.
     */
    public static byte[] buildNewUidSlotData(String namespaceString, String instanceIdString) {
        byte[] rawBeaconFrame = new byte[20];
        rawBeaconFrame[0] = 0;
        rawBeaconFrame[1] = 16;
        rawBeaconFrame[2] = 0;
        rawBeaconFrame[3] = -1;

        if (namespaceString != null && namespaceString.length() == 20) {
            byte[] namespaceIdData = Tools.toByteArray(namespaceString);
            rawBeaconFrame = Tools.rewriteBytes(rawBeaconFrame, 4, 10, namespaceIdData);
        }
        if (instanceIdString != null && instanceIdString.length() == 12) {
            byte[] instanceIdData = Tools.toByteArray(instanceIdString);
            rawBeaconFrame = Tools.rewriteBytes(rawBeaconFrame, 14, 6, instanceIdData);
        }
        return rawBeaconFrame;
    }

    public static byte[] buildNewTlmSlotData() {
        byte[] rawBeaconFrame = new byte[4];
        rawBeaconFrame[0] = 0;
        rawBeaconFrame[1] = 0;
        rawBeaconFrame[2] = (byte) 0x20;
        rawBeaconFrame[3] = (byte) 0x00;
        return rawBeaconFrame;
    }

    /**
     * Type 0xA1 with subtype 0x08 is what getConnectedFrameType reads as FrameDeviceInfo.
     */
    public static byte[] buildNewDeviceInfoSlotData() {
        byte[] rawBeaconFrame = new byte[4];
        rawBeaconFrame[0] = 0;
        rawBeaconFrame[1] = 0;
        rawBeaconFrame[2] = (byte) 0xA1;
        rawBeaconFrame[3] = 0x08;
        return rawBeaconFrame;
    }

    /**
     * The first packet (0x80, length 16, type 0xA0, 0xFF) holds the UUID with its dashes removed,
     * from offset 4. The last packet (0xC1, length 5) holds major and minor big-endian, then the
     * low byte of signal. Example: major 0x1234 gives 0x12, 0x34, and signal -59 gives 0xC5. The
     * UUID length is not checked here.
     */
    public static byte[][] buildNewiBeaconSlotData(String uuidString, int major, int minor, int signal) {

        byte[] rawBeaconFrame0 = new byte[20];
        rawBeaconFrame0[0] = (byte) 0x80;
        rawBeaconFrame0[1] = 16;
        rawBeaconFrame0[2] = (byte) 0xA0;
        rawBeaconFrame0[3] = -1;
        String uuidHex = uuidString.replaceAll("-", "");

        byte[] uuidData = Tools.toByteArray(uuidHex);
        Tools.rewriteBytes(rawBeaconFrame0, 4, uuidData.length, uuidData);
        byte[] rawBeaconFrame1 = new byte[9];
        rawBeaconFrame1[0] = (byte) 0xC1;
        rawBeaconFrame1[1] = 5;
        rawBeaconFrame1[2] = (byte) 0xA0;
        rawBeaconFrame1[3] = -1;
        rawBeaconFrame1[4] = (byte) (major >> 8 & 0xFF);
        rawBeaconFrame1[5] = (byte) (major & 0xFF);
        rawBeaconFrame1[6] = (byte) (minor >> 8 & 0xFF);
        rawBeaconFrame1[7] = (byte) (minor & 0xFF);
        rawBeaconFrame1[8] = (byte) signal;
        return new byte[][]{rawBeaconFrame0, rawBeaconFrame1};
    }


    /**
     * Checks in this order. Manufacturer data starting 4C000215 in a record longer than 30 bytes
     * is FrameiBeacon. With no service data, exactly the two service UUIDs shown give FrameConfig.
     * Otherwise service data over eight hex characters is read by prefix: under AAFE, 00, 10 or 20
     * followed by 00 give UID, URL or TLM; under E1FF then A1, 01, 03, 05, 07 or 08 give HT, Acc,
     * Light, OTA or device info. Example: E1FFA107 gives FrameOTA. Everything else, including
     * missing keys, is FrameUnknown.
     */
    public static FrameType getFrameType(byte[] scanRecord) {
        JSONObject scanRecordJsonObject = Tools.decodeAdvData(scanRecord);
        String serviceData = null;
        try {
            serviceData = scanRecordJsonObject.getString("serviceData");
        } catch (JSONException e) {

        }
        String manData = null;
        try {
            manData = scanRecordJsonObject.getString("manufacturerData");
        } catch (JSONException e) {

        }

        if (manData != null && scanRecord.length > 30) {
            if (manData.startsWith("4C000215")) {
                return FrameType.FrameiBeacon;
            }
        }

        if (serviceData == null) {
            JSONArray uuidArrays = null;
            try {
                uuidArrays = scanRecordJsonObject.getJSONArray("serviceUUIDs");
            } catch (JSONException e) {

            }
            if (uuidArrays != null && uuidArrays.length() == 2) {
                try {
                    if (uuidArrays.getString(0).equals("AAFE") && uuidArrays.getString(1).equals("9ECADC240EE5A9E093F304820100287F")) {
                        return FrameType.FrameConfig;
                    }
                } catch (JSONException e) {

                }
            }
        }
        // The prefixes are compared as uppercase hex, so they depend on decodeAdvData producing
        // uppercase.
        if (serviceData != null && serviceData.length() > 8) {
            if (serviceData.startsWith("AAFE")) {

                String frameTypeString = serviceData.substring(4, 6);
                if ("00".equals(frameTypeString)) {
                    return FrameType.FrameUID;
                } else if ("10".equals(frameTypeString)) {
                    return FrameType.FrameURL;
                } else if ("20".equals(frameTypeString)) {
                    String typeString = serviceData.substring(6, 8);
                    if ("00".equals(typeString)) {

                        return FrameType.FrameTLM;
                    }
                }
            }
            if (serviceData.startsWith("E1FF") && "A1".equals(serviceData.substring(4, 6))) {
                String frameTypeString = serviceData.substring(6, 8);
                if ("01".equals(frameTypeString)) {
                    return FrameType.FrameHTSensor;
                } else if ("03".equals(frameTypeString)) {
                    return FrameType.FrameAccSensor;
                } else if ("05".equals(frameTypeString)) {
                    return FrameType.FrameLightSensor;
                } else if ("07".equals(frameTypeString)) {
                    return FrameType.FrameOTA;
                } else if ("08".equals(frameTypeString)) {
                    return FrameType.FrameDeviceInfo;
                }
            }
        }

        return FrameType.FrameUnknown;
    }

    /**
     * A frame read over the connection starts straight with the type byte, with no AAFE or E1FF
     * prefix, so the codes are matched at offset 0. A 20 or A1 with an unlisted subtype gives
     * FrameUnknown.
     */
    public static FrameType getConnectedFrameType(byte[] frame) {
        String strData = Tools.bytesToHexString(frame);
        FrameType frameType = FrameType.FrameUnknown;
        if (strData.startsWith("A0")) {
            frameType = FrameType.FrameiBeacon;
        } else if (strData.startsWith("00")) {
            frameType = FrameType.FrameUID;
        } else if (strData.startsWith("10")) {
            frameType = FrameType.FrameURL;
        } else if (strData.startsWith("20")) {
            String subtype = strData.substring(2, 4);
            if (subtype.equals("00")) {
                frameType = FrameType.FrameTLM;
            }
        } else if (strData.startsWith("A1")) {
            String subtype = strData.substring(2, 4);
            if (subtype.equals("08")) {
                frameType = FrameType.FrameDeviceInfo;
            } else if (subtype.equals("01")) {
                frameType = FrameType.FrameHTSensor;
            } else if (subtype.equals("03")) {
                frameType = FrameType.FrameAccSensor;
            } else if (subtype.equals("05")) {
                frameType = FrameType.FrameLightSensor;
            }
        }
        return frameType;
    }


    /**
     * Parses a 4- or 8-character binary string; null or any other length gives 0. For eight
     * characters with a leading 1, subtracting 256 gives the two's-complement value: 11000001 is
     * 193, then -63, which is byte 0xC1. Characters other than 0 and 1 throw
     * NumberFormatException.
     */
    public static byte decodeBinaryString(String byteStr) {
        int value, len;
        if (null == byteStr) {
            return 0;
        }
        len = byteStr.length();
        if (len != 4 && len != 8) {
            return 0;
        }
        if (len == 8) {// 8 bit
            if (byteStr.charAt(0) == '0') {// bit is positive

                value = Integer.parseInt(byteStr, 2);
            } else {// bit is negative

                value = Integer.parseInt(byteStr, 2) - 256;
            }
        } else {// 4 bit
            value = Integer.parseInt(byteStr, 2);
        }
        return (byte) value;
    }

    /**
     * Requires exactly 32 hex characters, so a UUID with dashes fails.
     */
    public static boolean checkUuid(String uuid) {
        String regex = "[a-fA-F0-9]{32}";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(uuid);
        return m.matches();
    }

    /**
     * Accepts 0 to 65535 inclusive, the range of the two bytes each value gets in the iBeacon
     * packet.
     */
    public static boolean checkMajorMinor(int major, int minor) {

        if (major < 0 || minor < 0 || minor > 0xffff || major > 0xffff) {
            return false;
        }
        return true;
    }

    /**
     * The lengths 20 and 12 match what buildNewUidSlotData needs before it writes namespace and
     * instance.
     */
    public static boolean checkNamespaceId(String namespaceId) {
        String regex = "[a-fA-F0-9]{20}";
        Pattern p = Pattern.compile(regex);// 生成正则匹配对象
        Matcher m = p.matcher(namespaceId);
        return m.matches();
    }

    public static boolean checkInstanceId(String instanceId) {
        String regex = "[a-fA-F0-9]{12}";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(instanceId);
        return m.matches();
    }

    /**
     * Digits only, so signs are rejected and the size of the number is not limited.
     */
    public static boolean checkIntNumber(String number) {
        String regex = "[0-9]+";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(number);
        return m.matches();
    }

    /**
     * Allows only letters, digits, colon, dot and slash; characters such as '-', '?' or '%' fail.
     */
    public static boolean checkUrl(String url) {
        String regex = "[a-zA-Z0-9\\:\\.\\/]+";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(url);
        return m.matches();
    }

    /**
     * Returns -1 for rssi 0. Otherwise ratio = rssi / -55, and the result is ratio^10 below 1 or
     * 0.89976 * ratio^7.7095 + 0.111 from 1 up, rounded to two decimals. Example: -44 gives ratio
     * 0.8 and 0.107, so 0.11; -55 gives 1.01076, so 1.01.
     */
    public static double calculateAccuracy(int rssi) {
        if (rssi == 0) {
            return -1;
        } else {
            double ratio = rssi * 1.0 / (-55);
            if (ratio < 1.0) {
                return changeTwoDecimal_f(Math.pow(ratio, 10));
            } else {
                double accuracy = (0.89976) * Math.pow(ratio, 7.7095)
                        + 0.111;
                return changeTwoDecimal_f(accuracy);
            }
        }
    }

    /**
     * Math.round(f * 100) / 100.0 does the rounding, with halves going up, as in 1.01076 to 1.01.
     * Appending zeros after the dot does not change the value parsed back.
     */
    public static double changeTwoDecimal_f(double f) {
        String value = "" + Math.round(f * 100) / 100.0;
        int dotIndex = value.indexOf('.');
        if (dotIndex < 0) {
            dotIndex = value.length();
            value = value + ".";
        }
        // pad to two decimal places
        while (value.length() <= dotIndex + 2) {
            value = value + "0";
        }
        return Double.parseDouble(value);
    }

    /**
     * Inserts dashes as 8-4-4-4-12 from the first 32 characters and drops any beyond them; shorter
     * strings come back unchanged.
     */
    public static String formatUUID(String uuid) {
        if (uuid.length() >= 32) {
            StringBuilder builder = new StringBuilder();
            builder.append(uuid.substring(0, 8));
            builder.append("-");
            builder.append(uuid.substring(8, 12));
            builder.append("-");

            builder.append(uuid.substring(12, 16));
            builder.append("-");
            builder.append(uuid.substring(16, 20));
            builder.append("-");
            builder.append(uuid.substring(20, 32));
            uuid = builder.toString();
        }
        return uuid;
    }
}
