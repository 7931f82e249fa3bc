/*
 * Stand-in for the Sensoro beacon SDK, which can't be had: the manager that scans for Sensoro
 * beacons. Its beacons are the data file's beacons that are not Minew ("AC23..." serials), each on
 * the air at the address its serial spells (0117C5300011 -> 01:17:C5:30:00:11), with the hardware
 * key of its meta or of its organization's user as password. It listens through the Bluetooth LE
 * scanner and, each scan period, reports the beacons heard in it. No cloud.
 */
package com.sensoro.cloud;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.sensoro.beacon.kit.Beacon;
import com.sensoro.beacon.kit.BeaconManagerListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class SensoroManager {
    private static final String DATA_FILE = "stubs/server/data.json";
    private static SensoroManager instance;

    private final Context context;
    private final Map<String, Beacon> beacons = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Set<Beacon> heard = new LinkedHashSet<>();
    private Set<Beacon> inRange = new LinkedHashSet<>();
    private long scanPeriod = 1000L;
    private BeaconManagerListener listener;
    private BluetoothLeScanner scanner;

    private SensoroManager(Context context) {
        this.context = context;
        try {
            JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8));
            Map<Integer, String> keys = new HashMap<>();
            JSONArray users = data.getJSONArray("users");
            for (int i = 0; i < users.length(); i++) {
                JSONObject organization = users.getJSONObject(i).getJSONObject("organization");
                String key = users.getJSONObject(i).getString("hardware_key");
                keys.put(organization.getInt("id"), key);
                JSONArray children = organization.getJSONArray("child_organizations");
                for (int j = 0; j < children.length(); j++) {
                    keys.put(children.getJSONObject(j).getInt("id"), key);
                }
            }
            JSONArray all = data.getJSONArray("beacons");
            for (int i = 0; i < all.length(); i++) {
                JSONObject beacon = all.getJSONObject(i);
                String serial = beacon.getString("serial_number");
                if (!serial.startsWith("AC23")) {
                    String password = beacon.getJSONObject("meta").optString("hardware_key", keys.get(beacon.getInt("organization")));
                    beacons.put(serial.replaceAll("(..)(?!$)", "$1:"), new Beacon(beacon, password));
                }
            }
        } catch (IOException | JSONException e) {
            Log.w("SensoroManager", "No beacons: " + e);
        }
    }

    public static synchronized SensoroManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new SensoroManager(app);
        }
        return instance;
    }

    public void setForegroundScanPeriod(long period) {
        scanPeriod = period;
    }

    public boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /** The stand-in has no cloud; beacons are known from the data file alone. */
    public void setCloudServiceEnable(boolean enable) {
    }

    public void startService() {
        if (scanner != null || !isBluetoothEnabled()) {
            return;
        }
        scanner = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getBluetoothLeScanner();
        scanner.startScan(null, new ScanSettings.Builder().build(), scanCallback);
        handler.postDelayed(period, scanPeriod);
    }

    public void stopService() {
        if (scanner != null) {
            scanner.stopScan(scanCallback);
            scanner = null;
            handler.removeCallbacks(period);
            heard.clear();
            inRange.clear();
        }
    }

    public void setBeaconManagerListener(BeaconManagerListener listener) {
        this.listener = listener;
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            Beacon beacon = beacons.get(result.getDevice().getAddress());
            if (beacon != null) {
                heard.add(beacon);
            }
        }
    };

    /** Ends a scan period: new, gone, then the beacons heard in it. */
    private final Runnable period = new Runnable() {
        @Override
        public void run() {
            Set<Beacon> now = heard;
            heard = new LinkedHashSet<>();
            for (Beacon beacon : now) {
                if (!inRange.contains(beacon) && listener != null) {
                    listener.onNewBeacon(beacon);
                }
            }
            for (Beacon beacon : inRange) {
                if (!now.contains(beacon) && listener != null) {
                    listener.onGoneBeacon(beacon);
                }
            }
            inRange = now;
            if (!now.isEmpty() && listener != null) {
                listener.onUpdateBeacon(new ArrayList<>(now));
            }
            handler.postDelayed(this, scanPeriod);
        }
    };
}
