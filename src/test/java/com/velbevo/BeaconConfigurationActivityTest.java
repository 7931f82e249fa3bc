/*
 * Robolectric tests of BeaconConfigurationActivity. Each test puts beacons on BeaconRadio, opens
 * MyBeaconsActivity and polls until the beacon's row appears. It then taps the row and builds the
 * configuration screen from the intent the list started, pausing and stopping the list as the
 * system would. The tests drive the toolbar menu and its dialogs, then check the result on the
 * screen, on the beacon objects, in the server's JSON and in BeaconsDB. The list activity and its
 * controller persist for a whole test, so every later open first returns to the list through
 * back(). session can be rerun mid-test to change the user group or hardware key.
 */
package com.velbevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sensoro.beacon.kit.Beacon;
import com.sensoro.beacon.kit.BeaconManagerListener;
import com.sensoro.beacon.kit.constants.AdvertisingInterval;
import com.sensoro.beacon.kit.constants.TransmitPower;
import com.sensoro.cloud.SensoroManager;
import com.velbevo.Utils.Util;
import com.zensadex.velbevo.DB.BeaconsDB;
import com.zensadex.velbevo.SdkTestEnv;
import com.zensadex.velbevo.models.MBeacon;
import com.zensadex.velbevo.models.MSBeacon;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Scanner;

import stubs.beacons.AirBeacon;
import stubs.beacons.BeaconRadio;
import stubs.beacons.MinewBeacon;
import stubs.server.ApiServer;

/** The beacon configuration screen, opened from the My Beacons list as a user opens it. */
@RunWith(RobolectricTestRunner.class)
public class BeaconConfigurationActivityTest {

    /**
     * Stored as the session's token and sent again by serverBeacon in the Authorization header, so
     * both requests act as the same user.
     */
    private static final String TOKEN = "3f9a1c7e5b2d4f60a8e1c9b7d3f5a2e4c6b8d0f1";

    private ApiServer server;
    private Application app;
    /**
     * Null until the first open in a test builds the list; later opens reuse it, so the list keeps
     * its state between beacons.
     */
    private ActivityController<MyBeaconsActivity> listController;
    private ActivityController<BeaconConfigurationActivity> configController;
    private MyBeaconsActivity list;
    /**
     * Records whether the last open stopped the list, so back() restarts it only in that case
     * before resuming.
     */
    private boolean listStopped;
    /**
     * The intent captured from the list's tap; it builds the configuration activity and is handed
     * back with the result in receiveResult.
     */
    private Intent opened;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startServer();
        app = SdkTestEnv.device();
        // Every test starts as a read-write user with the hardware key the beacons accept.
        session("RW", "h4rb0ur");
    }

    @After
    public void tearDown() throws Exception {
        // The SDK environment is finished while the server is still up, then the server is
        // stopped.
        SdkTestEnv.finish();
        server.stop();
    }

    /**
     * Stores the session and then overrides parts of it, so calling it again mid-test switches
     * user group or key before the next open.
     */
    private void session(String userGroup, String hardwareKey) throws Exception {
        AppTestSupport.storeSession(TOKEN, "RE", "{\"name\": \"Harbour Retail\", \"id\": 12, "
                + "\"child_organizations\": [{\"name\": \"Harbour Outlet\", \"id\": 13}]}");
        // storeSession always writes group RW; this line replaces it, for example with RO for the
        // read-only checks or with a wrong key for the refusal case.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("usergroup", userGroup)
                .putString("hardwarekey", hardwareKey).commit();
        // Runs after the commit, so the organization lookup works on the session just written.
        Util.getUserOrganizations(app, true);
    }

    /** A Minew beacon of the data file on the air, with the BLE layer's service bound as the system binds it. */
    private MinewBeacon minewOnAir(int minor, String key) throws Exception {
        // Only the first Minew beacon of a test goes through here; later ones in the same test
        // call minew alone.
        SdkTestEnv.bleLayer();
        return minew(minor, key);
    }

    /** One more Minew beacon on the air. */
    private static MinewBeacon minew(int minor, String key) {
        // The MAC address ends in the minor as two uppercase hex digits, so minor 10 gives a last
        // byte of 0A; the test then reads the serial without colons.
        MinewBeacon beacon = new MinewBeacon(String.format("AC:23:3F:A0:00:%02X", minor), key,
                "F94DBB23-2266-7822-3782-57BEAC0952AC", 100, minor);
        BeaconRadio.add(beacon);
        return beacon;
    }

    private static AirBeacon onAir(int id) throws Exception {
        // Built from the same data file the server loads, so the beacon on the air matches the
        // server's record with that id.
        AirBeacon beacon = AirBeacon.of(Paths.get("stubs/server/data.json"), id);
        BeaconRadio.add(beacon);
        return beacon;
    }

    /** Opens My Beacons, waits for the beacon's row (with a reading when it is on the air) and taps it. */
    private BeaconConfigurationActivity open(final int id, final boolean seen) throws Exception {
        // The first call runs the list through setup; later calls resume the list already there
        // instead of building a second one.
        if (list == null) {
            listController = Robolectric.buildActivity(MyBeaconsActivity.class).setup();
            list = listController.get();
        } else {
            back();
        }
        final ListView rows = list.findViewById(R.id.my_beacons_list);
        // Each poll runs the SDK services and a broadcast before looking for the row, so scan
        // results can arrive between checks.
        AppTestSupport.waitFor("the beacon's row", () -> {
            SdkTestEnv.runServices();
            BeaconRadio.broadcast();
            // For a beacon that should be heard, the row alone is not enough: its RSSI must be
            // nonzero. For one never put on the air (seen false), the row from the server
            // suffices.
            return row(rows, id) >= 0 && (!seen || ((MBeacon) rows.getItemAtPosition(row(rows, id))).getRSSI() != 0);
        });
        int position = row(rows, id);
        // The row's view comes from the adapter and the position doubles as the item id, which is
        // what the list's click handler receives.
        rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, position);
        // Robolectric records started activities instead of launching them, so the intent is taken
        // here and the configuration activity is built from it by hand.
        opened = shadowOf(list).getNextStartedActivity();
        // As the system does: My Beacons is paused under the new screen, and stopped unless that is translucent.
        listController.pause();
        configController = Robolectric.buildActivity(BeaconConfigurationActivity.class, opened).setup();
        BeaconConfigurationActivity activity = configController.get();
        // windowIsTranslucent defaults to false when the theme does not set it, so the list is
        // stopped unless the screen's theme says otherwise.
        TypedArray theme = activity.getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowIsTranslucent});
        listStopped = !theme.getBoolean(0, false);
        // The TypedArray is recycled once the one value is read.
        theme.recycle();
        if (listStopped) {
            listController.stop();
        }
        // Lets work posted during creation run before the test inspects the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Back on My Beacons. */
    private void back() {
        // Mirrors open: restart only if open stopped the list, then resume, so the lifecycle calls
        // stay in a legal order.
        if (listStopped) {
            listController.restart();
        }
        listController.resume();
    }

    /**
     * A linear scan by beacon id that returns the first match; it returns -1 while the adapter is
     * null or holds no such beacon, which lets waitFor keep polling.
     */
    private static int row(ListView rows, int id) {
        for (int i = 0; rows.getAdapter() != null && i < rows.getAdapter().getCount(); i++) {
            if (((MBeacon) rows.getItemAtPosition(i)).getId() == id) {
                return i;
            }
        }
        return -1;
    }

    private static MenuItem menu(BeaconConfigurationActivity activity, int id) {
        return ((Toolbar) activity.findViewById(R.id.toolbar_configuration_activity)).getMenu().findItem(id);
    }

    /**
     * Triggers the toolbar item as a tap would, without needing the menu to be shown.
     */
    private static void click(BeaconConfigurationActivity activity, int id) {
        ((Toolbar) activity.findViewById(R.id.toolbar_configuration_activity)).getMenu().performIdentifierAction(id, 0);
    }

    /** Edit, then waits for the connection to the beacon on the air (the edit dialog). */
    private static void connect(final BeaconConfigurationActivity activity, String dialog) throws Exception {
        // The tag names the dialog expected once the beacon is connected: "Select Hardware
        // Fragment" when the hardware must be chosen first, otherwise "Dialog Fragment".
        click(activity, R.id.action_edit);
        AppTestSupport.waitFor(dialog, () -> {
            BeaconRadio.broadcast();
            return activity.getSupportFragmentManager().findFragmentByTag(dialog) != null;
        });
    }

    private static void waitForSnackbar(final BeaconConfigurationActivity activity, final String text) throws Exception {
        // Compares with equals on the expected text, so a missing snackbar (null) simply keeps the
        // poll going.
        AppTestSupport.waitFor(text, () -> text.equals(AppTestSupport.snackbar(activity)));
    }

    private JSONObject serverBeacon(int id) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl()
                + "/api/2.0/beacons/?organization=ALL&page_size=100").openConnection();
        connection.setRequestProperty("Authorization", "Token " + TOKEN);
        try (InputStream in = connection.getInputStream()) {
            // The \A delimiter makes Scanner return the whole body as one token, which is parsed
            // and its results array searched by id.
            JSONArray beacons = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getJSONArray("results");
            for (int i = 0; i < beacons.length(); i++) {
                if (beacons.getJSONObject(i).getInt("id") == id) {
                    return beacons.getJSONObject(i);
                }
            }
        }
        // Reached only when no result has the id; the response stream is already closed by the try
        // block.
        throw new AssertionError("no beacon " + id + " on the server");
    }

    /** The Sensoro stand-in's beacon as its manager hears it now. */
    private Beacon sensoroBeacon(final String serial) throws Exception {
        // A one-element array lets the listener, an inner class, hand back the beacon it hears.
        final Beacon[] heard = new Beacon[1];
        SensoroManager manager = SensoroManager.getInstance(app);
        manager.setBeaconManagerListener(new BeaconManagerListener() {
            @Override
            public void onUpdateBeacon(ArrayList<Beacon> beacons) {
                // Keeps the last beacon with the wanted serial from each update, so the values are
                // those heard most recently.
                for (Beacon beacon : beacons) {
                    if (beacon.getSerialNumber().equals(serial)) {
                        heard[0] = beacon;
                    }
                }
            }

            @Override
            public void onNewBeacon(Beacon beacon) {
            }

            @Override
            public void onGoneBeacon(Beacon beacon) {
            }
        });
        // The service is started after the listener is set, and each poll broadcasts until the
        // beacon has been heard.
        manager.startService();
        AppTestSupport.waitFor("the Sensoro beacon", () -> {
            BeaconRadio.broadcast();
            return heard[0] != null;
        });
        return heard[0];
    }

    /** Moves the beacon and waits for its new reading on the screen. */
    private static void newReading(BeaconConfigurationActivity activity, AirBeacon beacon, int rssi) throws Exception {
        beacon.moveTo(rssi);
        final TextView text = activity.findViewById(R.id.beacon_rssi);
        // Captured before polling, so the wait ends on any change of the shown RSSI text, not on a
        // particular value.
        final String first = text.getText().toString();
        AppTestSupport.waitFor("a new reading", () -> {
            SdkTestEnv.runServices();
            BeaconRadio.broadcast();
            return !text.getText().toString().equals(first);
        });
    }

    @Test
    public void showsTheBeaconAndHidesEditAndResetFromReadOnlyUsers() throws Exception {
        AirBeacon lobby = onAir(1);
        BeaconConfigurationActivity activity = open(1, true);
        assertEquals("Lobby", activity.getSupportActionBar().getTitle());
        assertEquals("Serial number: AC233FA00001", ((TextView) activity.findViewById(R.id.beacon_serial)).getText().toString());
        assertEquals("Lobby", ((EditText) activity.findViewById(R.id.beacon_name)).getText().toString());
        assertEquals("-4 dBm", activity.beaconConfigurationActivityFragment.txPowerSpinner.getSelectedItem());
        assertEquals("Every 500 ms", activity.beaconConfigurationActivityFragment.adIntSpinnerMinew.getSelectedItem());
        assertTrue(menu(activity, R.id.action_edit).isVisible());

        // The scan's later readings reach the screen, also after the user left the app and came
        // back, and after the screen is made anew (as when turned).
        newReading(activity, lobby, -52);
        // Simulates leaving the app: the screen is paused and stopped, then the list is stopped,
        // and the services run while both are stopped; restart then resumes them in the system's
        // order.
        configController.pause().stop();
        listController.stop();
        SdkTestEnv.runServices();
        listController.restart();
        configController.restart().resume();
        newReading(activity, lobby, -47);
        // recreate destroys the instance, so later checks must use configController.get() instead
        // of the old activity.
        configController.recreate();
        newReading(configController.get(), lobby, -58);

        // Switching to read-only and reopening the same beacon checks that the menu follows the
        // current user group.
        session("RO", "h4rb0ur");
        BeaconConfigurationActivity readOnly = open(1, true);
        assertFalse(menu(readOnly, R.id.action_edit).isVisible());
        assertFalse(menu(readOnly, R.id.action_reset).isVisible());
    }

    @Test
    public void editsASensoroBeaconOfUnknownHardwareAndSavesItEverywhere() throws Exception {
        onAir(11);
        BeaconConfigurationActivity activity = open(11, true);
        connect(activity, "Select Hardware Fragment");
        // This beacon's hardware is unknown, so edit first shows the hardware chooser; picking
        // position 1 leads to the server's hardware_type of 2 asserted below.
        ListView hardware = ((AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("Select Hardware Fragment")).getDialog()).getListView();
        hardware.performItemClick(hardware.getAdapter().getView(1, null, hardware), 1, 1);
        AppTestSupport.waitFor("the edit dialog",
                () -> activity.getSupportFragmentManager().findFragmentByTag("Dialog Fragment") != null);

        ((EditText) activity.findViewById(R.id.beacon_name)).setText("Changing room");
        // Position 7 shows up as LEVEL11 on the beacon and as tx_power 4 on the server and in
        // BeaconsDB; interval position 2 gives 211.25 ms, stored as 211.
        activity.beaconConfigurationActivityFragment.txPowerSpinner.setSelection(7);
        activity.beaconConfigurationActivityFragment.adIntSpinnerSensoro.setSelection(2);
        // The same edit item now saves: a second tap writes the values to the beacon, the server
        // and the local database.
        click(activity, R.id.action_edit);
        waitForSnackbar(activity, "Beacon successfully configured");

        Beacon beacon = sensoroBeacon("0117C530000B");
        assertEquals(TransmitPower.LEVEL11, beacon.getTransmitPower());
        assertEquals(AdvertisingInterval.ADVERTISING_INTERVAL_211_25, beacon.getAdvertisingInterval());
        JSONObject onServer = serverBeacon(11);
        assertEquals("Changing room", onServer.getString("name"));
        assertEquals(4, onServer.getInt("tx_power"));
        assertEquals(211, onServer.getInt("advertising_interval"));
        assertEquals(2, onServer.getJSONObject("meta").getInt("hardware_type"));
        MSBeacon stored = BeaconsDB.getInstance(app).getBeaconByID(11);
        assertEquals("Changing room", stored.getName());
        assertEquals(4, stored.getTxPower());
        assertEquals(211, stored.getAdvertisingInterval());

        activity.onBackPressed();
        // Result code 1 is what the list expects after a change; Robolectric does not deliver
        // results itself, so receiveResult passes it with the captured intent before back().
        assertEquals(1, shadowOf(activity).getResultCode());
        shadowOf(list).receiveResult(opened, 1, null);
        back();
        final ListView rows = list.findViewById(R.id.my_beacons_list);
        AppTestSupport.waitFor("the new name in the list", () -> row(rows, 11) >= 0
                && "Changing room".equals(((MBeacon) rows.getItemAtPosition(row(rows, 11))).getName()));
        // and it stays while the scan goes on
        SdkTestEnv.live(5000);
        assertEquals("Changing room", ((MBeacon) rows.getItemAtPosition(row(rows, 11))).getName());
        assertTrue(((MBeacon) rows.getItemAtPosition(row(rows, 11))).getRSSI() != 0);
    }

    @Test
    public void editsAMinewBeaconWithItsHardwareKey() throws Exception {
        MinewBeacon lobby = minewOnAir(1, "minew001");
        BeaconConfigurationActivity activity = open(1, true);
        connect(activity, "Dialog Fragment");

        ((EditText) activity.findViewById(R.id.beacon_name)).setText("Front desk");
        // Position 3 gives -12 dBm and interval position 10 gives 2000 ms, written to every slot
        // of the beacon.
        activity.beaconConfigurationActivityFragment.txPowerSpinner.setSelection(3);
        activity.beaconConfigurationActivityFragment.adIntSpinnerMinew.setSelection(10);
        click(activity, R.id.action_edit);
        waitForSnackbar(activity, "Beacon successfully configured");

        for (int slot = 0; slot < MinewBeacon.SLOTS; slot++) {
            assertEquals(-12, lobby.radioTxPower(slot));
            assertEquals(2000, lobby.advInterval(slot));
        }
        JSONObject onServer = serverBeacon(1);
        assertEquals("Front desk", onServer.getString("name"));
        assertEquals(-12, onServer.getInt("tx_power"));
        assertEquals(2000, onServer.getInt("advertising_interval"));
        MSBeacon stored = BeaconsDB.getInstance(app).getBeaconByID(1);
        assertEquals("Front desk", stored.getName());
        assertEquals(2000, stored.getAdvertisingInterval());
        // leave lets the link to this beacon drop before the second beacon in this test is opened.
        leave(activity);
        assertEquals(1, shadowOf(activity).getResultCode());

        // A beacon whose telemetry slot is empty is configured all the same.
        MinewBeacon shoes = minew(5, "minew005").emptySlot(3);
        BeaconConfigurationActivity second = open(5, true);
        connect(second, "Dialog Fragment");
        second.beaconConfigurationActivityFragment.txPowerSpinner.setSelection(3);
        second.beaconConfigurationActivityFragment.adIntSpinnerMinew.setSelection(10);
        click(second, R.id.action_edit);
        waitForSnackbar(second, "Beacon successfully configured");
        assertEquals(2000, shoes.advInterval(0));
        // Each serverBeacon call fetches the list anew, so both checks read the server's current
        // data.
        assertEquals(-12, serverBeacon(5).getInt("tx_power"));
        assertEquals(2000, serverBeacon(5).getInt("advertising_interval"));
    }

    @Test
    public void refusesAWeakOrAbsentBeaconAWrongKeyAndUnchangedValues() throws Exception {
        String unavailable = app.getString(R.string.beacon_save_unavailable);
        // At -90 the beacon is heard but too weak. The snackbar is read right after the tap,
        // without waiting, so this refusal comes before any connection and edit mode stays off.
        onAir(14).moveTo(-90);
        BeaconConfigurationActivity weak = open(14, true);
        click(weak, R.id.action_edit);
        assertEquals(unavailable, AppTestSupport.snackbar(weak));
        assertFalse(weak.beaconConfigurationActivityFragment.isEditMode());

        // Beacon 15 is never put on the air here, so seen is false and its row is found through
        // the server data alone.
        BeaconConfigurationActivity absent = open(15, false);
        click(absent, R.id.action_edit);
        assertEquals(unavailable, AppTestSupport.snackbar(absent));

        // A wrong hardware key is refused only after a connection attempt, so the snackbar is
        // polled while broadcasting.
        session("RW", "guess");
        onAir(12);
        BeaconConfigurationActivity wrongKey = open(12, true);
        click(wrongKey, R.id.action_edit);
        AppTestSupport.waitFor("the refusal", () -> {
            BeaconRadio.broadcast();
            return AppTestSupport.snackbar(wrongKey) != null && AppTestSupport.snackbar(wrongKey).startsWith("Beacon configuration failed");
        });
        assertEquals("Beacon configuration failed. Failed to connect - incorrect password", AppTestSupport.snackbar(wrongKey));
        assertFalse(wrongKey.beaconConfigurationActivityFragment.isEditMode());

        session("RW", "h4rb0ur");
        onAir(13);
        BeaconConfigurationActivity unchanged = open(13, true);
        connect(unchanged, "Dialog Fragment");
        // Tapping edit again with nothing changed gives a snackbar instead of a save, and the
        // server name remains as before.
        click(unchanged, R.id.action_edit);
        assertEquals("Values not changed", AppTestSupport.snackbar(unchanged));
        assertEquals("Loading bay", serverBeacon(13).getString("name"));
    }

    private static void factoryReset(BeaconConfigurationActivity activity) throws Exception {
        // The reset asks for confirmation first; its positive button is pressed on the latest
        // dialog shown.
        click(activity, R.id.action_reset);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForSnackbar(activity, "Beacon successfully configured");
    }

    /** Back to the list, and the link to the beacon dropped (2 s later) before the next one is opened. */
    private static void leave(BeaconConfigurationActivity activity) {
        activity.onBackPressed();
        // idleFor advances the looper clock, so the 3 s pass without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
    }

    @Test
    public void factoryResetWritesEachHardwaresDefaultsAndShowsThem() throws Exception {
        MinewBeacon kids = minewOnAir(6, "minew006");
        BeaconConfigurationActivity activity = open(6, true);
        connect(activity, "Dialog Fragment");
        // A pending spinner choice is made before the reset to show that the reset's defaults
        // replace it on the screen.
        activity.beaconConfigurationActivityFragment.txPowerSpinner.setSelection(0);
        factoryReset(activity);

        // After the reset slot 0 holds -8 dBm and 4000 ms while slot 1 holds 1000 ms, and the name
        // becomes the serial without colons.
        assertEquals(-8, kids.radioTxPower(0));
        assertEquals(4000, kids.advInterval(0));
        assertEquals(1000, kids.advInterval(1));
        JSONObject onServer = serverBeacon(6);
        assertEquals("AC233FA00006", onServer.getString("name"));
        assertEquals(-8, onServer.getInt("tx_power"));
        assertEquals(4000, onServer.getInt("advertising_interval"));
        assertEquals("-8 dBm", activity.beaconConfigurationActivityFragment.txPowerSpinner.getSelectedItem());
        assertEquals("Every 4000 ms", activity.beaconConfigurationActivityFragment.adIntSpinnerMinew.getSelectedItem());
        assertEquals("AC233FA00006", BeaconsDB.getInstance(app).getBeaconByID(6).getName());
        leave(activity);

        // A Minew beacon of type 5 gets 4 dBm and 200 ms.
        MinewBeacon cafe = minew(10, "minew010");
        BeaconConfigurationActivity typeFive = open(10, true);
        connect(typeFive, "Dialog Fragment");
        factoryReset(typeFive);
        assertEquals(4, cafe.radioTxPower(0));
        assertEquals(200, cafe.advInterval(0));
        assertEquals("4 dBm", typeFive.beaconConfigurationActivityFragment.txPowerSpinner.getSelectedItem());
        assertEquals("Every 200 ms", typeFive.beaconConfigurationActivityFragment.adIntSpinnerMinew.getSelectedItem());
        MSBeacon stored = BeaconsDB.getInstance(app).getBeaconByID(10);
        assertEquals(4, stored.getTxPower());
        assertEquals(200, stored.getAdvertisingInterval());
        leave(typeFive);

        // A Sensoro keychain gets -8 dBm and 152.5 ms.
        onAir(15);
        BeaconConfigurationActivity keychain = open(15, true);
        connect(keychain, "Dialog Fragment");
        factoryReset(keychain);
        Beacon storage = sensoroBeacon("0117C530000F");
        assertEquals(TransmitPower.LEVEL8, storage.getTransmitPower());
        assertEquals(AdvertisingInterval.ADVERTISING_INTERVAL_152_5, storage.getAdvertisingInterval());
        assertEquals("-8 dBm", keychain.beaconConfigurationActivityFragment.txPowerSpinner.getSelectedItem());
        assertEquals("Every 152.5 ms", keychain.beaconConfigurationActivityFragment.adIntSpinnerSensoro.getSelectedItem());
        stored = BeaconsDB.getInstance(app).getBeaconByID(15);
        assertEquals(-8, stored.getTxPower());
        assertEquals(152, stored.getAdvertisingInterval());
    }
}
