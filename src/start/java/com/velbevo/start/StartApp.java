/*
 * The start: runs the app as a user starts it, under Robolectric as its host. It brings up the
 * API server stand-in with its data file and points the app at it (velbevo.server), turns
 * Bluetooth on with the data file's beacons on the radio, launches the manifest's launcher
 * activity with the app's own VelbevoApp, prints the texts of the first screen and saves a picture
 * of it to target/start/screen.png. Not a test: it checks nothing, and CI's test run leaves it out.
 */
package com.velbevo.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import stubs.beacons.AirBeacon;
import stubs.beacons.BeaconRadio;
import stubs.beacons.MinewBeacon;
import stubs.server.ApiServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private static final Path DATA = Paths.get("stubs/server/data.json");
    private static final File SCREEN = new File("target/start/screen.png");

    @Test
    public void start() throws Exception {
        ApiServer server = ApiServer.start(DATA);
        System.setProperty("velbevo.server", server.baseUrl());
        try {
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                    .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
            BluetoothAdapter.getDefaultAdapter().enable();
            JSONArray beacons = new JSONObject(new String(Files.readAllBytes(DATA), StandardCharsets.UTF_8))
                    .getJSONArray("beacons");
            for (int i = 0; i < beacons.length(); i++) {
                JSONObject b = beacons.getJSONObject(i);
                String serial = b.getString("serial_number");
                JSONObject meta = b.getJSONObject("meta");
                BeaconRadio.add(serial.startsWith("AC23") && meta.has("hardware_key")
                        ? new MinewBeacon(serial.replaceAll("(..)(?!$)", "$1:"), meta.getString("hardware_key"),
                                b.getString("UUID"), b.getInt("major"), b.getInt("minor"))
                        : AirBeacon.of(DATA, b.getInt("id")));
            }

            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
            launch.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Activity activity = Robolectric.buildActivity(
                    Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), launch).setup().get();
            shadowOf(Looper.getMainLooper()).idle();

            View root = activity.getWindow().getDecorView();
            System.out.println(RuntimeEnvironment.getApplication().getClass().getName() + " started "
                    + launcher.activityInfo.name + "; server " + server.baseUrl());
            printTexts(root);
            Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(picture));
            SCREEN.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(SCREEN)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen saved to " + SCREEN.getAbsolutePath());
        } finally {
            BeaconRadio.clear();
            server.stop();
        }
    }

    /** The texts a user sees: each shown TextView's text, or its hint while it is empty. */
    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                System.out.println("  " + view.getClass().getSimpleName() + ": " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
