package com.zensadex.velbevo;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.Callable;

/**
 * Test support: a device with BLE, Bluetooth on and location granted, the SDK's static state
 * cleared between tests (Robolectric reuses its class loader), and waiting on the main looper.
 */
public final class SdkTestEnv {
    private static final String[] STATEFUL = {
            "com.zensadex.velbevo.Velbevo", "com.zensadex.velbevo.MSRuleProcessor",
            "com.zensadex.velbevo.DB.MasterDBHelper", "com.zensadex.velbevo.DB.BeaconsDB",
            "com.zensadex.velbevo.DB.RuleDB", "com.zensadex.velbevo.DB.RuleBeaconCorrelation",
            "com.zensadex.velbevo.DB.RulePlaceCorrelation", "com.zensadex.velbevo.DB.NotificationsDB",
            "com.zensadex.velbevo.DB.WebhookDB", "com.zensadex.velbevo.DB.PendingWebhookDB",
            "com.zensadex.velbevo.DB.AnalyticsDB", "com.zensadex.velbevo.utils.UrlConnectionBuilder",
            "com.zensadex.velbevo.utils.VolleySingleton", "com.zensadex.velbevo.scanner.ScanService"};

    private SdkTestEnv() {
    }

    /** Clears the SDK's singletons and static flags, then readies the device. */
    public static Application device() throws Exception {
        for (String name : STATEFUL) {
            for (Field field : Class.forName(name).getDeclaredFields()) {
                int mod = field.getModifiers();
                if (!Modifier.isStatic(mod) || Modifier.isFinal(mod) || field.getType() == String.class) {
                    continue;
                }
                field.setAccessible(true);
                Class<?> type = field.getType();
                field.set(null, type == boolean.class ? Boolean.FALSE : type == int.class ? (Object) 0
                        : type == long.class ? (Object) 0L : null);
            }
        }
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        return app;
    }

    /** Runs the main looper until the condition holds, for at most timeoutMs of real time. */
    public static void await(Callable<Boolean> condition, long timeoutMs) throws Exception {
        long end = System.nanoTime() + timeoutMs * 1_000_000L;
        while (!condition.call()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
