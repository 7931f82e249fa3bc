package com.zensadex.velbevo;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.melrelix.beaconplus.sdk.ConnectService;
import com.melrelix.beaconplus.sdk.MTCentralManager;
import com.melrelix.beaconplus.sdk.MTOTAManager;
import com.melrelix.beaconplus.sdk.base.BaseBleManager;
import com.melrelix.beaconplus.sdk.scanner.LollipopBleScanner;
import com.zensadex.velbevo.interfaces.BeaconScannerCallbacks;
import com.zensadex.velbevo.models.MBeacon;
import com.zensadex.velbevo.models.MRule;
import com.zensadex.velbevo.scanner.utils.IBeaconParser;
import com.zensadex.velbevo.utils.VolleySingleton;

import com.android.volley.RequestQueue;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;


import stubs.beacons.Advertiser;
import stubs.beacons.AirBeacon;
import stubs.beacons.BeaconRadio;
import stubs.server.ApiServer;

/**
 * Test support: a device with BLE, Bluetooth on and location granted, the SDK's static state
 * cleared between tests (Robolectric reuses its class loader), and waiting on the main looper.
 */
public final class SdkTestEnv {
    /** The SDK's static state, as "class: fields". */
    private static final String[] STATEFUL = {
            "Velbevo: velbevo mContext", "MSRuleProcessor: queue requestcode",
            "DB.MasterDBHelper: mInstance noOfopenDBInstace", "DB.BeaconsDB: mInstance isTableUpdated",
            "DB.RuleDB: mInstance", "DB.RuleBeaconCorrelation: mInstance", "DB.RulePlaceCorrelation: mInstance",
            "DB.NotificationsDB: mInstance", "DB.WebhookDB: mInstance", "DB.PendingWebhookDB: mInstance",
            "DB.AnalyticsDB: mInstance mContext", "utils.VolleySingleton: instance",
            "utils.UrlConnectionBuilder: success initializationFailed beaconBDReset ruleBDReset "
                    + "networkActiveListenerReceived networkActiveSet networkListenerAdded",
            "scanner.ScanService: scanCallbacks"};

    private static final Map<String, ServiceController<? extends Service>> SERVICES = new HashMap<>();
    private static int startId;

    private SdkTestEnv() {
    }

    /** Clears the SDK's static state, then readies the device. */
    public static Application device() throws Exception {
        for (String entry : STATEFUL) {
            String[] parts = entry.split(":? ");
            Class<?> cls = Class.forName("com.zensadex.velbevo." + parts[0]);
            for (int i = 1; i < parts.length; i++) {
                Field field = cls.getDeclaredField(parts[i]);
                field.setAccessible(true);
                Class<?> type = field.getType();
                field.set(null, type == boolean.class ? Boolean.FALSE : type == int.class ? (Object) 0
                        : type == long.class ? (Object) 0L : null);
            }
        }
        SERVICES.clear();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        return app;
    }

    /**
     * Ends the test's SDK work on its own device, before the next test's state is set up: its
     * Volley answers still on the way are cancelled (none reaches a later test's looper), its
     * services are destroyed while their statics still stand, and the stop requests that makes
     * are consumed here instead of stopping the next test's services.
     */
    public static void finish() throws Exception {
        Field instance = VolleySingleton.class.getDeclaredField("instance");
        instance.setAccessible(true);
        if (instance.get(null) != null) {
            Field queue = VolleySingleton.class.getDeclaredField("requestQueue");
            queue.setAccessible(true);
            RequestQueue requests = (RequestQueue) queue.get(instance.get(null));
            requests.cancelAll((RequestQueue.RequestFilter) request -> true);
            requests.stop();
        }
        for (ServiceController<? extends Service> controller : SERVICES.values()) {
            controller.destroy();
        }
        SERVICES.clear();
        ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
        while (shadowApp.getNextStoppedService() != null || shadowApp.getNextStartedService() != null) {
            // consumed
        }
        BeaconRadio.clear();
    }

    /**
     * Plays the system's part for services: creates each service started with startService,
     * hands it the start command, and destroys it when stopService names it.
     */
    public static void runServices() {
        ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        while ((intent = shadowApp.getNextStartedService()) != null) {
            ServiceController<? extends Service> controller = SERVICES.get(intent.getComponent().getClassName());
            if (controller == null) {
                controller = Robolectric.buildService(serviceClass(intent), intent).create();
                SERVICES.put(intent.getComponent().getClassName(), controller);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
        }
        while ((intent = shadowApp.getNextStoppedService()) != null) {
            ServiceController<? extends Service> controller = SERVICES.remove(intent.getComponent().getClassName());
            if (controller != null) {
                controller.destroy();
            }
        }
    }

    /**
     * New managers for the BLE layer, which keeps them in statics, and its ConnectService created
     * as the system does on the first bind: each bind gets its binder. Robolectric lists binds
     * among started services, so runServices finds this one instead of creating a second.
     */
    public static void bleLayer() throws Exception {
        for (Class<?> c : new Class<?>[]{MTCentralManager.class, BaseBleManager.class, LollipopBleScanner.class, MTOTAManager.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        ServiceController<ConnectService> controller = Robolectric.buildService(ConnectService.class).create();
        SERVICES.put(ConnectService.class.getName(), controller);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ConnectService.class),
                controller.get().onBind(new Intent()));
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Lets the given time of the device's clock pass, with the beacon radio on the air every
     * 100 ms. Tests that use it instrument the SDK, so its clock is the device's.
     */
    public static void live(long ms) {
        for (long t = 0; t < ms; t += 100) {
            BeaconRadio.broadcast();
            runServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        runServices();
    }

    /** The server data file's JSON, to be changed and served by serve. */
    public static JSONObject data() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(ScanningTest.DATA), StandardCharsets.UTF_8));
    }

    /** Starts the API server stand-in on this changed copy of its data. */
    public static ApiServer serve(JSONObject data) throws Exception {
        Path changed = Files.createTempFile("data", ".json");
        Files.write(changed, data.toString().getBytes(StandardCharsets.UTF_8));
        return ApiServer.start(changed);
    }

    /** Points the SDK at a server that no longer answers, a stopped stand-in's address. */
    public static void serverGone() throws Exception {
        ApiServer gone = ApiServer.start(ScanningTest.DATA);
        gone.stop();
        System.setProperty("velbevo.server", gone.baseUrl());
    }

    /**
     * Whether a BLE scan is on. The SDK starts its scanning service from another thread once the
     * sync's answers are in, at a real time; a test that lets device time pass waits for the scan
     * first, so its beacons come and go at the same points of the scan's cycle in every run.
     */
    public static boolean scanning() {
        return !shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty();
    }

    /** A beacon stand-in that sends only its iBeacon frames (no Eddystone). */
    public static Advertiser iBeaconOnly(final AirBeacon beacon) {
        return new Advertiser() {
            public String address() {
                return beacon.address();
            }

            public int rssi() {
                return beacon.rssi();
            }

            public byte[] scanRecord() {
                byte[] record = beacon.scanRecord();
                while (record != null && !IBeaconParser.isBeacon(record)) {
                    record = beacon.scanRecord();
                }
                return record;
            }
        };
    }

    /** What the scanner callbacks heard, by beacon and rule name. */
    public static class Heard implements BeaconScannerCallbacks {
        public final List<String> camped = new ArrayList<>();
        public final List<String> exited = new ArrayList<>();
        public final List<String> rules = new ArrayList<>();
        public List<MBeacon> scanned = new ArrayList<>();

        public void onCampedBeacon(MBeacon beacon) {
            camped.add(beacon.getName());
        }

        public void onRuleTriggered(MRule rule) {
            rules.add(rule.getName());
        }

        public void onExitedBeacon(MBeacon beacon) {
            exited.add(beacon.getName());
        }

        public void onScannedBeacons(ArrayList<MBeacon> beacons) {
            scanned = beacons;
        }
    }

    /**
     * Runs the main looper until the condition holds, for at least timeoutMs of real time. The
     * waits are counted, as the system clock is Robolectric's in the classes that instrument this
     * package.
     */
    public static void await(Callable<Boolean> condition, long timeoutMs) throws Exception {
        for (long waited = 0; !condition.call(); waited += 20) {
            if (waited > timeoutMs) {
                throw new AssertionError("timed out");
            }
            runServices();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
