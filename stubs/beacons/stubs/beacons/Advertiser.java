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
}
