/*
 * Stand-in for a Minew beacon (serial "AC23..."): the device side of the BLE layer
 * com.melrelix.beaconplus.sdk (ConnectService, MTConnectionHandler, gatt.Commands, gatt.GattUuids).
 * It advertises its slots in turn (iBeacon, Eddystone UID/URL/TLM, device info, and the config
 * advert while connectable), and over Robolectric's Bluetooth shadows it takes connections: it
 * lists its services, answers reads, takes writes, checks the validation block and the password,
 * answers the encrypted commands with notifications on the control characteristic, and keeps
 * its slots (frame, TX powers, interval), triggers, connectable flags and password. Factory
 * reset, power off and the switch to DFU mode act on that state. connectGatt does not call back
 * under Robolectric, so this class drives the BluetoothGattCallback the code registered.
 */
package stubs.beacons;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.melrelix.beaconplus.sdk.gatt.Commands;
import com.melrelix.beaconplus.sdk.gatt.GattUuids;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.shadows.ShadowBluetoothGatt;

public class MinewBeacon implements Advertiser {
    public static final int SLOTS = 5;
    private static final int READ_WRITE = BluetoothGattCharacteristic.PROPERTY_READ
            | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY;
    private static final int PERMISSIONS = BluetoothGattCharacteristic.PERMISSION_READ
            | BluetoothGattCharacteristic.PERMISSION_WRITE;
    /** Supported frame types: UID, URL, TLM, iBeacon, acc, HT, light, device info. */
    private static final int FRAME_TYPES = 0x4F07;
    /** Supported triggers: motion, temperature above, temperature below. */
    private byte triggerMask = 0x07;

    /** One slot: frame type byte (0xFF empty), subtype, static frame data, TX powers, interval. */
    private static class Slot {
        int type = 0xFF;
        int sub;
        byte[] data = new byte[0];
        int radioTx;
        int advTx;
        int interval;
        boolean connectable = true;
        byte[] trigger = {(byte) 0xFF, 0, 0, 0, 0, 0, 0, 0, 0};

        Slot copy() {
            Slot s = new Slot();
            s.type = type;
            s.sub = sub;
            s.data = data.clone();
            s.radioTx = radioTx;
            s.advTx = advTx;
            s.interval = interval;
            s.connectable = connectable;
            s.trigger = trigger.clone();
            return s;
        }
    }

    private final String address;
    private final byte[] mac;
    private final String name;
    private String firmware;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SecureRandom random = new SecureRandom();
    private Slot[] slots = new Slot[SLOTS];
    private Slot[] factory;
    private String password;
    /**
     * Every scan result reports -60 dBm and nothing changes it, where a real beacon's reading
     * varies with distance.
     */
    private final int rssi = -60;
    private boolean on = true;
    private boolean dfuMode;
    private int nextAdvert;
    private final List<int[]> history = new ArrayList<>();
    private boolean failDiscovery;
    private final List<UUID> failWrites = new ArrayList<>();

    // the connection
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic control;
    private final BluetoothGattCharacteristic[] slotChars = new BluetoothGattCharacteristic[4];
    private byte[] deviceKey;
    private byte[] token;
    private boolean passwordChecked;
    private int activeSlot;
    private final ByteArrayOutputStream packets = new ByteArrayOutputStream();

    /**
     * A beacon with firmware 2.3.0 and its factory slots: 0 iBeacon (uuid, major, minor), 1 UID,
     * 2 URL, 3 TLM, 4 device info. A null password means none is asked for.
     */
    public MinewBeacon(String address, String password, String uuid, int major, int minor) {
        this.address = address;
        this.mac = Advertiser.hex(address.replace(":", ""));
        this.password = password;
        this.name = "Beacon";
        this.firmware = "2.3.0";
        ByteArrayOutputStream ibeacon = new ByteArrayOutputStream();
        ibeacon.write(Advertiser.hex(uuid.replace("-", "")), 0, 16);
        ibeacon.write(new byte[]{(byte) (major >> 8), (byte) major, (byte) (minor >> 8), (byte) minor, (byte) -59}, 0, 5);
        slots[0] = slot(0xA0, 0, ibeacon.toByteArray());
        slots[1] = slot(0x00, 0, Advertiser.hex("0102030405060708090A" + address.replace(":", "")));
        slots[2] = slot(0x10, 0, new byte[]{0x03, 'e', 'x', 'a', 'm', 'p', 'l', 'e', 0x07});
        slots[3] = slot(0x20, 0x00, new byte[0]);
        slots[4] = slot(0xA1, 0x08, new byte[0]);
        factory = copy(slots);
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address))
                .setGattConnectionInterceptor(this::onNewGattConnection);
    }

    private static Slot slot(int type, int sub, byte[] data) {
        Slot s = new Slot();
        s.type = type;
        s.sub = sub;
        s.data = data;
        s.radioTx = 0;
        s.advTx = -4;
        s.interval = 1000;
        return s;
    }

    private static Slot[] copy(Slot[] from) {
        Slot[] to = new Slot[from.length];
        for (int i = 0; i < from.length; i++) {
            to[i] = from[i].copy();
        }
        return to;
    }

    @Override
    public String address() {
        return address;
    }

    @Override
    public int rssi() {
        return rssi;
    }

    public boolean isOn() {
        return on;
    }

    public boolean inDfuMode() {
        return dfuMode;
    }

    public String password() {
        return password;
    }

    /** True while some slot may be connected to. */
    public boolean isConnectable() {
        for (Slot s : slots) {
            if (s.connectable && s.type != 0xFF) {
                return true;
            }
        }
        return false;
    }

    public int radioTxPower(int slot) {
        return slots[slot].radioTx;
    }

    public int advInterval(int slot) {
        return slots[slot].interval;
    }

    /** Another firmware version, as its system info reads it from the next connection on. */
    public void firmware(String version) {
        firmware = version;
    }

    /** The supported-trigger bits the feature reply gives, bit i for trigger type i. */
    public void triggerMask(int mask) {
        triggerMask = (byte) mask;
    }

    /** Service discovery of the next connections answers with a failure. */
    public void failDiscovery() {
        failDiscovery = true;
    }

    /** Writes to the characteristic answer with a failure and change nothing. */
    public void failWrites(UUID characteristic) {
        failWrites.add(characteristic);
    }

    /** Adds a temperature and humidity record to the history the beacon sends on request. */
    public void record(int date, float temperature, float humidity) {
        history.add(new int[]{date, Math.round(temperature * 256), Math.round(humidity * 256)});
    }

    /** Empties a slot, as a beacon set to send nothing there. */
    public MinewBeacon emptySlot(int slot) {
        slots[slot] = new Slot();
        return this;
    }

    /** The next advertisement in turn: each configured slot, then the config advert. */
    @Override
    public byte[] scanRecord() {
        if (!on) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{2, 0x01, 0x06}, 0, 3);
        if (dfuMode) {
            byte[] reversed = new byte[6];
            for (int i = 0; i < 6; i++) {
                reversed[i] = mac[5 - i];
            }
            ad(out, 0x03, new byte[]{(byte) 0xE1, (byte) 0xFF});
            ad(out, 0x16, concat(new byte[]{(byte) 0xE1, (byte) 0xFF, (byte) 0xA1, 0x07}, reversed));
            return Arrays.copyOf(out.toByteArray(), 62);
        }
        List<Integer> adverts = new ArrayList<>();
        for (int i = 0; i < SLOTS; i++) {
            if (slots[i].type != 0xFF) {
                adverts.add(i);
            }
        }
        if (isConnectable()) {
            adverts.add(-1);
        }
        if (adverts.isEmpty()) {
            return null;
        }
        int which = adverts.get(nextAdvert++ % adverts.size());
        if (which < 0) {
            ad(out, 0x03, new byte[]{(byte) 0xAA, (byte) 0xFE});
            ad(out, 0x07, airOrder(Commands.CONTROL_SERVICE));
        } else if (slots[which].type == 0xA0) {
            byte[] d = slots[which].data;
            ad(out, 0xFF, concat(new byte[]{0x4C, 0x00, 0x02, 0x15}, d));
        } else {
            byte[] frame = frame(which);
            byte[] uuid = slots[which].type != 0xA1 ? new byte[]{(byte) 0xAA, (byte) 0xFE} : new byte[]{(byte) 0xE1, (byte) 0xFF};
            ad(out, 0x03, uuid);
            ad(out, 0x16, concat(uuid, frame));
        }
        return Arrays.copyOf(out.toByteArray(), 62);
    }

    /** What a read of the slot data gives: frame type, then the frame's data. */
    private byte[] frame(int i) {
        Slot s = slots[i];
        switch (s.type) {
            case 0xFF:
                return new byte[0];
            case 0x20: {
                // The TLM read gives fixed values: 3000 mV, 23.5 °C (23*256+128 in 8.8 format) and
                // an advertisement count of 1. An Eddystone-TLM beacon reports measured values and
                // its real count.
                int mv = 3000;
                int temperature = 23 * 256 + 128;
                // This is wall-clock time in tenths of a second, cut to 32 bits, where
                // Eddystone-TLM counts time since power-on.
                int seconds = (int) (System.currentTimeMillis() / 100);
                return new byte[]{0x20, 0x00, (byte) (mv >> 8), (byte) mv, (byte) (temperature >> 8), (byte) temperature,
                        0, 0, 0, 1, (byte) (seconds >> 24), (byte) (seconds >> 16), (byte) (seconds >> 8), (byte) seconds};
            }
            case 0xA1:
                if (s.sub == 0x08) {
                    return concat(concat(new byte[]{(byte) 0xA1, 0x08, 90}, mac), name.getBytes(StandardCharsets.US_ASCII));
                }
                return new byte[]{(byte) 0xA1, (byte) s.sub, 90, 0, 0, 0, 0, 0, 0, 0, 0};
            default:
                return concat(new byte[]{(byte) s.type, (byte) s.advTx}, s.data);
        }
    }

    // ---- the GATT side ----

    private void onNewGattConnection(BluetoothGatt newGatt) {
        if (!on || dfuMode || !isConnectable()) {
            return; // nothing answers; the central's connect times out
        }
        gatt = newGatt;
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        app = shadow.getGattCallback();
        shadow.setGattCallback(device);
        deviceKey = new byte[8];
        random.nextBytes(deviceKey);
        token = null;
        passwordChecked = password == null;

        BluetoothGattService info = new BluetoothGattService(Commands.SYSTEM_INFO_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        info.addCharacteristic(characteristic(Commands.MANUFACTURER_CHARACTERISTIC, ascii("Stand-in")));
        info.addCharacteristic(characteristic(Commands.MODEL_CHARACTERISTIC, ascii("Beacon")));
        // the serial ends in a NUL, which the reader drops
        info.addCharacteristic(characteristic(Commands.SERIAL_CHARACTERISTIC, ascii(address.replace(":", "") + "\0")));
        info.addCharacteristic(characteristic(Commands.HARDWARE_CHARACTERISTIC, ascii("1.0")));
        info.addCharacteristic(characteristic(Commands.SOFTWARE_CHARACTERISTIC, ascii("1.0")));
        info.addCharacteristic(characteristic(Commands.FIRMWARE_CHARACTERISTIC, ascii(firmware)));

        BluetoothGattService controlService = new BluetoothGattService(Commands.CONTROL_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        byte[] challenge = concat(concat(mac, deviceKey), new byte[]{0, (byte) (password != null ? 0x10 : 0)});
        control = characteristic(Commands.CONTROL_CHARACTERISTIC, aes(Cipher.ENCRYPT_MODE, authKey(), challenge));
        control.addDescriptor(new BluetoothGattDescriptor(Commands.CLIENT_CONFIG_DESCRIPTOR,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        controlService.addCharacteristic(control);

        BluetoothGattService config = new BluetoothGattService(GattUuids.SLOT_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        config.addCharacteristic(characteristic(GattUuids.FEATURE_CHARACTERISTIC, new byte[]{0, SLOTS, 0, 0x03,
                (byte) (FRAME_TYPES >> 8), (byte) FRAME_TYPES, -40, -20, -16, -12, -8, -4, 0, 4, 0}));
        config.addCharacteristic(characteristic(GattUuids.ACTIVE_SLOT_CHARACTERISTIC, new byte[]{0}));
        UUID[] perSlot = {GattUuids.RADIO_TX_POWER_CHARACTERISTIC, GattUuids.ADVERTISED_TX_POWER_CHARACTERISTIC,
                GattUuids.ADV_INTERVAL_CHARACTERISTIC, GattUuids.ADV_SLOT_DATA_CHARACTERISTIC};
        for (int i = 0; i < perSlot.length; i++) {
            slotChars[i] = characteristic(perSlot[i], new byte[0]);
            config.addCharacteristic(slotChars[i]);
        }
        config.addCharacteristic(characteristic(GattUuids.OPERATION_CHARACTERISTIC, new byte[0]));
        activeSlot = 0;
        showSlot();

        shadow.addDiscoverableService(info);
        shadow.addDiscoverableService(controlService);
        shadow.addDiscoverableService(config);
        handler.post(() -> shadow.notifyConnection(address));
    }

    private byte[] authKey() {
        // firmware above 0.9.7 uses the newer key
        return firmware.matches("0\\.([0-8]\\.[0-9]+|9\\.[0-7])") ? Commands.AUTH_KEY_BASE : Commands.AUTH_KEY_NEW;
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid, byte[] value) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, READ_WRITE, PERMISSIONS);
        c.setValue(value);
        return c;
    }

    /** Puts the active slot's values where the next reads find them. */
    private void showSlot() {
        Slot s = slots[activeSlot];
        slotChars[0].setValue(new byte[]{(byte) s.radioTx});
        slotChars[1].setValue(new byte[]{(byte) s.advTx});
        slotChars[2].setValue(new byte[]{(byte) (s.interval >> 8), (byte) s.interval});
        slotChars[3].setValue(frame(activeSlot));
    }

    /** Sits between the shadow gatt and the app's callback: hands events on later, as a radio does. */
    private final BluetoothGattCallback device = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            BluetoothGattCallback to = app;
            if (newState == BluetoothProfile.STATE_DISCONNECTED && g == gatt) {
                gatt = null;
            }
            handler.post(() -> to.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            int answer = failDiscovery ? BluetoothGatt.GATT_FAILURE : status;
            handler.post(() -> app.onServicesDiscovered(g, answer));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            byte[] copy = value.clone();
            handler.post(() -> app.onCharacteristicRead(g, c, copy, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            onCharacteristicRead(g, c, c.getValue(), status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue().clone();
            if (failWrites.contains(c.getUuid())) {
                handler.post(() -> app.onCharacteristicWrite(g, c, BluetoothGatt.GATT_FAILURE));
                return;
            }
            handler.post(() -> app.onCharacteristicWrite(g, c, status));
            written(c.getUuid(), value);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            handler.post(() -> app.onDescriptorWrite(g, d, status));
        }
    };

    private void written(UUID uuid, byte[] value) {
        if (uuid.equals(Commands.CONTROL_CHARACTERISTIC)) {
            command(value);
            return;
        }
        Slot s = slots[activeSlot];
        if (uuid.equals(GattUuids.ACTIVE_SLOT_CHARACTERISTIC)) {
            activeSlot = Math.min(value[0] & 0xff, SLOTS - 1);
        } else if (uuid.equals(GattUuids.RADIO_TX_POWER_CHARACTERISTIC)) {
            s.radioTx = value[0];
        } else if (uuid.equals(GattUuids.ADVERTISED_TX_POWER_CHARACTERISTIC)) {
            s.advTx = value[0];
        } else if (uuid.equals(GattUuids.ADV_INTERVAL_CHARACTERISTIC)) {
            s.interval = ((value[0] & 0xff) << 8) | (value[1] & 0xff);
        } else if (uuid.equals(GattUuids.ADV_SLOT_DATA_CHARACTERISTIC)) {
            slotPacket(value);
        } else if (uuid.equals(GattUuids.OPERATION_CHARACTERISTIC) && value[0] == 0x0B) {
            slots = copy(factory);
            activeSlot = 0;
        }
        showSlot();
    }

    /**
     * Slot data comes in packets: control byte (bit 7 one of several, bit 6 the last, bits 0-5
     * the index), data length, frame type, subtype or 0xFF, then the data.
     */
    private void slotPacket(byte[] p) {
        int control = p[0] & 0xff;
        int length = Math.min(p[1] & 0xff, p.length - 4);
        if ((control & 0x80) == 0 || (control & 0x3F) == 0) {
            packets.reset();
        }
        packets.write(p, 4, length);
        if ((control & 0x80) != 0 && (control & 0x40) == 0) {
            return;
        }
        byte[] data = packets.toByteArray();
        Slot s = slots[activeSlot];
        s.type = p[2] & 0xff;
        s.sub = p[3] & 0xff;
        s.data = data;
        if (s.type == 0x10 && data.length == 19) {
            // the URL, zero padding, then the last expansion code or 0xFF at index 18
            int end = 18;
            while (end > 1 && data[end - 1] == 0) {
                end--;
            }
            s.data = data[18] == (byte) 0xFF ? Arrays.copyOf(data, end) : concat(Arrays.copyOf(data, end), new byte[]{data[18]});
        } else if (s.type == 0xFF) {
            s.data = new byte[0];
        }
    }

    /** An encrypted write on the control characteristic. */
    private void command(byte[] value) {
        if (token == null) {
            // the validation block: MAC, the app's key, two zero bytes
            byte[] block = aes(Cipher.DECRYPT_MODE, authKey(), value);
            if (block == null || !Arrays.equals(Arrays.copyOf(block, 6), mac)) {
                dropConnection();
                return;
            }
            token = concat(deviceKey, Arrays.copyOfRange(block, 6, 14));
            return;
        }
        byte[] c = aes(Cipher.DECRYPT_MODE, token, value);
        if (c == null || c[0] != 0x01) {
            return;
        }
        int op = c[2] & 0xff;
        byte[] payload = Arrays.copyOfRange(c, 3, Math.min(c.length, 2 + (c[1] & 0xff)));
        if (!passwordChecked && op != 0x13) {
            return;
        }
        switch (op) {
            case 0x13:
                String given = new String(payload, StandardCharsets.UTF_8);
                if (passwordChecked) {
                    password = given;
                    reply(0x13, 0);
                } else if (given.equals(password)) {
                    passwordChecked = true;
                    reply(0x13, 0);
                } else {
                    reply(0x13, 1);
                    dropConnection();
                }
                break;
            case 0x14:
                password = null;
                reply(0x14, 0);
                break;
            case 0x0A:
                reply(0x0A, 0);
                break;
            case 0x16: {
                byte[] r = {0x01, 0x0D, 0x16, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                for (int i = 0; i < 6; i++) {
                    r[3 + 2 * i] = (byte) i;
                    r[4 + 2 * i] = (byte) (i < SLOTS && slots[i].connectable ? 0 : 3);
                }
                notifyApp(r);
                break;
            }
            case 0x15:
                for (int i = 3; i < 15; i += 2) {
                    if (c[i] >= 0 && c[i] < SLOTS) {
                        slots[c[i]].connectable = c[i + 1] == 0;
                    }
                }
                reply(0x15, 0);
                break;
            case 0x1C:
                notifyApp(new byte[]{0x01, 0x03, 0x1C, 0x00, triggerMask});
                break;
            case 0x18: {
                int i = payload[0];
                notifyApp(concat(new byte[]{0x01, 0x0B, 0x18, (byte) i}, slots[i].trigger));
                break;
            }
            case 0x17:
                if (payload[0] >= 0 && payload[0] < SLOTS) {
                    Slot s = slots[payload[0]];
                    System.arraycopy(payload, 1, s.trigger, 0, Math.min(payload.length - 1, s.trigger.length));
                    reply(0x17, 0);
                } else {
                    reply(0x17, 1);
                }
                break;
            case 0x19:
                notifyApp(new byte[]{0x01, 0x03, 0x19, (byte) (history.size() >> 8), (byte) history.size()});
                break;
            case 0x0C:
                for (int[] h : history) {
                    notifyApp(concat(new byte[]{0x01, 0x09, 0x0C}, new byte[]{(byte) (h[0] >> 24), (byte) (h[0] >> 16),
                            (byte) (h[0] >> 8), (byte) h[0], (byte) (h[1] >> 8), (byte) h[1], (byte) (h[2] >> 8), (byte) h[2]}));
                }
                reply(0x0C, 0);
                break;
            case 0x1B:
                reply(0x1B, 0);
                on = false;
                dropConnection();
                break;
            case 0x06:
                // restarts as a DFU target, advertising its MAC
                dfuMode = true;
                dropConnection();
                break;
            default:
                break;
        }
    }

    private void reply(int op, int result) {
        notifyApp(new byte[]{0x01, 0x02, (byte) op, (byte) result});
    }

    /** A notification on the control characteristic, encrypted with the session token. */
    private void notifyApp(byte[] plain) {
        BluetoothGatt g = gatt;
        BluetoothGattCallback to = app;
        byte[] encrypted = aes(Cipher.ENCRYPT_MODE, token, Arrays.copyOf(plain, 16));
        handler.post(() -> {
            control.setValue(encrypted);
            to.onCharacteristicChanged(g, control, encrypted);
        });
    }

    /** The beacon ends the connection. */
    private void dropConnection() {
        BluetoothGatt g = gatt;
        if (g != null) {
            handler.post(() -> shadowOf(g).notifyDisconnection(address));
        }
    }

    // ---- bytes ----

    private static byte[] aes(int mode, byte[] key, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }

    private static void ad(ByteArrayOutputStream out, int type, byte[] data) {
        out.write(data.length + 1);
        out.write(type);
        out.write(data, 0, data.length);
    }

    private static byte[] airOrder(UUID uuid) {
        byte[] bytes = new byte[16];
        long msb = uuid.getMostSignificantBits();
        long lsb = uuid.getLeastSignificantBits();
        for (int i = 0; i < 8; i++) {
            bytes[i] = (byte) (lsb >> (8 * i));
            bytes[8 + i] = (byte) (msb >> (8 * i));
        }
        return bytes;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }
}
