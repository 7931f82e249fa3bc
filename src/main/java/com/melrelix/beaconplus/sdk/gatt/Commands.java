package com.melrelix.beaconplus.sdk.gatt;

import com.melrelix.beaconplus.sdk.enums.FrameType;

import java.util.UUID;

/**
 * The beacon's command channel. Device information is the standard Device Information Service;
 * encrypted commands (AES/ECB, one 16-byte block each, see Tools.getWriteData) go to the control
 * characteristic, whose notifications carry the replies. WRITE_SERVICE and WRITE_CHARACTERISTIC
 * are the control service and characteristic under the names MTConnectionHandler uses.
 */
public class Commands {
    public static final UUID SYSTEM_INFO_SERVICE = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public static final UUID MANUFACTURER_CHARACTERISTIC = UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb");
    public static final UUID MODEL_CHARACTERISTIC = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
    public static final UUID SERIAL_CHARACTERISTIC = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb");
    public static final UUID FIRMWARE_CHARACTERISTIC = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    public static final UUID HARDWARE_CHARACTERISTIC = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");
    public static final UUID SOFTWARE_CHARACTERISTIC = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");
    public static final UUID CLIENT_CONFIG_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** The 128-bit service a connectable beacon lists in its config advert. */
    public static final UUID CONTROL_SERVICE = UUID.fromString("7f280001-8204-f393-e0a9-e50e24dcca9e");
    public static final UUID CONTROL_CHARACTERISTIC = UUID.fromString("7f280002-8204-f393-e0a9-e50e24dcca9e");
    public static final UUID WRITE_SERVICE = CONTROL_SERVICE;
    public static final UUID WRITE_CHARACTERISTIC = CONTROL_CHARACTERISTIC;

    public static final String KEY_MANUFACTURER = "manufacturer";
    public static final String KEY_MODEL = "model";
    public static final String KEY_SERIAL = "serial";
    public static final String KEY_HARDWARE = "hardware";
    public static final String KEY_FIRMWARE = "firmware";
    public static final String KEY_SOFTWARE = "software";

    /** AES keys of the validation block: firmware up to 0.9.7, and later firmware. */
    public static final byte[] AUTH_KEY_BASE = {
            0x3A, 0x7F, 0x0C, 0x55, (byte) 0xE1, (byte) 0xB2, 0x4D, (byte) 0x90,
            (byte) 0x86, (byte) 0xC3, (byte) 0xF1, (byte) 0xA2, 0x5B, 0x7E, 0x4D, 0x19};
    public static final byte[] AUTH_KEY_NEW = {
            (byte) 0xC4, (byte) 0xE2, (byte) 0x91, 0x7B, 0x3D, 0x5A, 0x08, (byte) 0xF6,
            (byte) 0xE1, 0x27, 0x7B, (byte) 0x9C, 0x40, (byte) 0xD3, (byte) 0xA5, (byte) 0xE8};
    /** The key of the current handshake, chosen from the firmware version. */
    public static byte[] authKey = AUTH_KEY_NEW;

    /** The password a factory reset sets (the payload of opcode 0x13). */
    public static final byte[] RESET_FACTORY_PASSWORD = {'0', '0', '0', '0', '0', '0', '0', '0'};
    /** Opcode 6 asks the beacon to restart in DFU mode; 12 filler bytes follow. */
    public static final byte[] OTA_UPDATE_PREFIX = {0x01, 0x02, 0x06, 0x00};
    /** Opcode 22 (0x16) asks which slots are connectable; 12 filler bytes follow. */
    public static final byte[] QUERY_CONNECTABLE_PREFIX = {0x01, 0x02, 0x16, 0x00};
    /** Opcode 0x15 with six slot/flag pairs in bytes 3 to 14 (flag 0 connectable, 3 not). */
    public static final byte[] UPDATE_CONNECTABLE_PREFIX = {0x01, 0x0D, 0x15};

    /** Advertised frame types that make a newly seen device a peripheral. */
    public static final FrameType[] frameTypes = {FrameType.FrameiBeacon, FrameType.FrameUID,
            FrameType.FrameURL, FrameType.FrameTLM, FrameType.FrameHTSensor, FrameType.FrameAccSensor,
            FrameType.FrameLightSensor, FrameType.FrameDeviceInfo, FrameType.FrameConfig};
}
