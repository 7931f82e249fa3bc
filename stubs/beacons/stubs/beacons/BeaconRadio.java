/*
 * Stand-in for the Bluetooth radio around the device: it hands what each present beacon stand-in
 * (an Advertiser) sends to the scan callbacks the code registered with Robolectric's Bluetooth
 * shadows, BluetoothLeScanner.startScan (with its filters) and the legacy BluetoothAdapter.startLeScan.
 * Nothing is heard while Bluetooth is off.
 */
package stubs.beacons;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.ArrayList;
import java.util.List;

public final class BeaconRadio {

    private static final List<Advertiser> advertisers = new ArrayList<>();

    private BeaconRadio() {
    }

    public static synchronized void add(Advertiser advertiser) {
        if (!advertisers.contains(advertiser)) {
            advertisers.add(advertiser);
        }
    }

    public static synchronized void remove(Advertiser advertiser) {
        advertisers.remove(advertiser);
    }

    public static synchronized void clear() {
        advertisers.clear();
    }

    /** One round on the air: one scan result per present advertiser to every registered callback. */
    public static void broadcast() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            return;
        }
        List<Advertiser> present;
        synchronized (BeaconRadio.class) {
            present = new ArrayList<>(advertisers);
        }
        for (Advertiser advertiser : present) {
            byte[] record = advertiser.scanRecord();
            if (record == null) {
                continue;
            }
            BluetoothDevice device = adapter.getRemoteDevice(advertiser.address());
            int rssi = advertiser.rssi();
            ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), rssi,
                    SystemClock.elapsedRealtimeNanos());
            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            if (scanner != null) {
                for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(shadowOf(scanner).getActiveScans())) {
                    if (scan.scanCallback() != null && matches(scan.scanFilters(), result)) {
                        scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                    }
                }
            }
            for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
                callback.onLeScan(device, rssi, record);
            }
        }
    }

    /** No filter passes everything; otherwise one matching filter is enough. */
    private static boolean matches(List<ScanFilter> filters, ScanResult result) {
        if (filters == null || filters.isEmpty()) {
            return true;
        }
        for (ScanFilter filter : filters) {
            if (filter.matches(result)) {
                return true;
            }
        }
        return false;
    }
}
