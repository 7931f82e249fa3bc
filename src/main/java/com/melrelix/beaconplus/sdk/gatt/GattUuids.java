package com.melrelix.beaconplus.sdk.gatt;

import java.util.UUID;

/**
 * The slot configuration service, laid out as the Eddystone GATT configuration service. The
 * second names of some characteristics are the ones MTConnectionHandler uses.
 */
public class GattUuids {
    public static final UUID SLOT_SERVICE = UUID.fromString("a3c87500-8ed3-4bdf-8a39-a01bebede295");
    public static final UUID FEATURE_CHARACTERISTIC = UUID.fromString("a3c87501-8ed3-4bdf-8a39-a01bebede295");
    public static final UUID ACTIVE_SLOT_CHARACTERISTIC = UUID.fromString("a3c87502-8ed3-4bdf-8a39-a01bebede295");
    public static final UUID ADV_INTERVAL_CHARACTERISTIC = UUID.fromString("a3c87503-8ed3-4bdf-8a39-a01bebede295");
    public static final UUID RADIO_TX_POWER_CHARACTERISTIC = UUID.fromString("a3c87504-8ed3-4bdf-8a39-a01bebede295");
    public static final UUID ADVERTISED_TX_POWER_CHARACTERISTIC = UUID.fromString("a3c87505-8ed3-4bdf-8a39-a01bebede295");
    public static final UUID ADV_SLOT_DATA_CHARACTERISTIC = UUID.fromString("a3c8750a-8ed3-4bdf-8a39-a01bebede295");
    /** Writing 0x0B here resets the beacon to its factory settings. */
    public static final UUID OPERATION_CHARACTERISTIC = UUID.fromString("a3c8750b-8ed3-4bdf-8a39-a01bebede295");

    public static final UUID CONFIG_SERVICE = SLOT_SERVICE;
    public static final UUID SLOT_SELECT_CHARACTERISTIC = ACTIVE_SLOT_CHARACTERISTIC;
    public static final UUID ADV_TX_POWER_CHARACTERISTIC = ADVERTISED_TX_POWER_CHARACTERISTIC;
    public static final UUID SLOT_DATA_CHARACTERISTIC = ADV_SLOT_DATA_CHARACTERISTIC;
    public static final UUID RESET_CHARACTERISTIC = OPERATION_CHARACTERISTIC;
}
