/*
 * Stand-in for a plain advertising beacon, built from a beacon of the API data file
 * (stubs/server/data.json): it takes its turns through the frames a beacon of the account sends,
 * an iBeacon frame (account UUID, major, minor, measured power) and Eddystone UID, URL and TLM frames,
 * one frame per scan record, padded to the 62 bytes of advertisement and scan response that a radio
 * hands over. It can be moved (its rssi changes) and taken away (it stops advertising).
 */
package stubs.beacons;

import android.os.SystemClock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.UUID;

public final class AirBeacon implements Advertiser {

    private static final byte[] FLAGS = {0x02, 0x01, 0x06};
    private static final String[] URL_SCHEMES = {"http://www.", "https://www.", "http://", "https://"};
    private static final String[] URL_EXPANSIONS = {".com/", ".org/", ".edu/", ".net/", ".info/", ".biz/",
            ".gov/", ".com", ".org", ".edu", ".net", ".info", ".biz", ".gov"};

    private final String address;
    private final UUID uuid;
    private final int major;
    private final int minor;
    private final int txPower;
    private final int interval;
    private final int battery;
    private final int temperature;
    private final String namespace;
    private final String instance;
    private final String url;
    private final long poweredOn = SystemClock.elapsedRealtime();
    private int rssi = -60;
    private boolean away;
    private int frame;

    private AirBeacon(JSONObject beacon) throws JSONException {
        address = beacon.getString("serial_number").replaceAll("(..)(?!$)", "$1:");
        uuid = UUID.fromString(beacon.getString("UUID"));
        major = beacon.getInt("major");
        minor = beacon.getInt("minor");
        txPower = beacon.getInt("tx_power");
        interval = beacon.getInt("advertising_interval");
        battery = beacon.getInt("battery");
        temperature = beacon.getInt("temperature");
        namespace = beacon.getString("eddystone_nid");
        instance = beacon.getString("eddystone_bid");
        url = beacon.getString("eddystone_url");
    }

    /** The data file's beacon with this id, in range at -60 dBm. */
    public static AirBeacon of(Path dataFile, int id) throws IOException {
        try {
            JSONArray beacons = new JSONObject(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8))
                    .getJSONArray("beacons");
            for (int i = 0; i < beacons.length(); i++) {
                if (beacons.getJSONObject(i).getInt("id") == id) {
                    return new AirBeacon(beacons.getJSONObject(i));
                }
            }
        } catch (JSONException e) {
            throw new IOException("Bad data file " + dataFile, e);
        }
        throw new IOException("No beacon " + id + " in " + dataFile);
    }

    /** Moves the beacon to where the scan reads this rssi (dBm); it comes back if it was away. */
    public AirBeacon moveTo(int rssi) {
        this.rssi = rssi;
        away = false;
        return this;
    }

    /** Takes the beacon out of range: it stops advertising until it is moved again. */
    public void takeAway() {
        away = true;
    }

    @Override
    public String address() {
        return address;
    }

    @Override
    public int rssi() {
        return rssi;
    }

    @Override
    public synchronized byte[] scanRecord() {
        if (away) {
            return null;
        }
        byte[] record;
        switch (frame++ % 4) {
            case 0:
                record = iBeacon();
                break;
            case 1:
                record = eddystone(uid());
                break;
            case 2:
                record = eddystone(urlFrame());
                break;
            default:
                record = eddystone(tlm());
        }
        // a radio hands over the whole advertisement and scan-response buffer
        return Arrays.copyOf(record, 62);
    }

    /** Apple manufacturer data: 02 15, UUID, major, minor, power at 1 m. */
    private byte[] iBeacon() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(FLAGS, 0, FLAGS.length);
        out.write(0x1A);
        out.write(0xFF);
        out.write(0x4C);
        out.write(0x00);
        out.write(0x02);
        out.write(0x15);
        putLong(out, uuid.getMostSignificantBits());
        putLong(out, uuid.getLeastSignificantBits());
        putShort(out, major);
        putShort(out, minor);
        out.write(txPower - 59);
        return out.toByteArray();
    }

    /** Flags, the 16-bit service list with 0xFEAA, then the frame as 0xFEAA service data. */
    private static byte[] eddystone(byte[] frame) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(FLAGS, 0, FLAGS.length);
        out.write(new byte[]{0x03, 0x03, (byte) 0xAA, (byte) 0xFE}, 0, 4);
        out.write(frame.length + 3);
        out.write(0x16);
        out.write(0xAA);
        out.write(0xFE);
        out.write(frame, 0, frame.length);
        return out.toByteArray();
    }

    /** Frame 0x00: power at 0 m, 10-byte namespace, 6-byte instance, 2 reserved bytes. */
    private byte[] uid() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x00);
        out.write(txPower - 41);
        byte[] id = Advertiser.hex(namespace + instance);
        out.write(id, 0, id.length);
        out.write(0);
        out.write(0);
        return out.toByteArray();
    }

    /** Frame 0x10: power at 0 m, scheme code, the rest with the expansion codes. */
    private byte[] urlFrame() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x10);
        out.write(txPower - 41);
        String rest = url;
        for (int scheme = 0; scheme < URL_SCHEMES.length; scheme++) {
            if (url.startsWith(URL_SCHEMES[scheme])) {
                out.write(scheme);
                rest = url.substring(URL_SCHEMES[scheme].length());
                break;
            }
        }
        int i = 0;
        next:
        while (i < rest.length()) {
            for (int code = 0; code < URL_EXPANSIONS.length; code++) {
                if (rest.startsWith(URL_EXPANSIONS[code], i)) {
                    out.write(code);
                    i += URL_EXPANSIONS[code].length();
                    continue next;
                }
            }
            out.write(rest.charAt(i++));
        }
        return out.toByteArray();
    }

    /** Frame 0x20, version 0: battery mV, temperature 8.8, advertisements sent, time on in 0.1 s. */
    private byte[] tlm() {
        long on = Math.max(interval, SystemClock.elapsedRealtime() - poweredOn);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x20);
        out.write(0x00);
        putShort(out, 2000 + battery * 10);
        putShort(out, temperature << 8);
        putInt(out, (int) (on / interval));
        putInt(out, (int) (on / 100));
        return out.toByteArray();
    }

    private static void putShort(ByteArrayOutputStream out, int value) {
        out.write(value >> 8);
        out.write(value);
    }

    private static void putInt(ByteArrayOutputStream out, int value) {
        putShort(out, value >> 16);
        putShort(out, value);
    }

    private static void putLong(ByteArrayOutputStream out, long value) {
        putInt(out, (int) (value >> 32));
        putInt(out, (int) value);
    }
}
