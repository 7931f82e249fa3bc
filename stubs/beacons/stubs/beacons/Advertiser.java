/*
 * Stand-in for a beacon on the air: what a beacon stand-in hands to the radio stand-in, which passes
 * it to the scan callbacks the app registered with Robolectric's Bluetooth shadows.
 */
package stubs.beacons;

public interface Advertiser {
    /** The device's MAC address, e.g. "AC:23:3F:00:00:01". */
    String address();

    /** The signal strength the next scan result reports, in dBm. */
    int rssi();

    /** The advertisement's raw bytes (AD structures), or null while the beacon is away. */
    byte[] scanRecord();

    /** The bytes a hex string spells, e.g. "0A1B" gives {0x0A, 0x1B}. */
    static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
