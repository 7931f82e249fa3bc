/*
 * Tests the My Beacons screen under Robolectric with the SDK package instrumented. Each test
 * stores a session, lets LoginActivity forward its intent to MyBeaconsActivity, waits for the
 * title to show the synced count and for scanning to start, then drives the list, the warning
 * banner, the organization switcher and rule notifications with simulated beacons from
 * BeaconRadio. openMyBeacons and title also serve DrawerTest, and the static controller keeps the
 * last screen opened so a test can end its lifecycle. Two shadow pairs set up a race in the sync:
 * LateLastPage stores the final page late on its own thread, and ReadDuringTheLastPage holds the
 * list read until rows exist and the table is marked updated.
 */
package com.velbevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zensadex.velbevo.NotificationHandler;
import com.zensadex.velbevo.SdkTestEnv;
import com.zensadex.velbevo.DB.BeaconsDB;
import com.zensadex.velbevo.Velbevo;
import com.zensadex.velbevo.models.MBeacon;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;

import stubs.beacons.AirBeacon;
import stubs.beacons.BeaconRadio;
import stubs.server.ApiServer;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.zensadex.velbevo")
public class MyBeaconsActivityTest {

    /**
     * The same token LoginActivityTest expects to be stored after a real sign-in, so the stub
     * server accepts the session.
     */
    static final String MARIA_TOKEN = "3f9a1c7e5b2d4f60a8e1c9b7d3f5a2e4c6b8d0f1";
    /**
     * A top organization, 12, with one child, 13; openMyBeacons expects 16 beacons for it and the
     * switcher test picks the child.
     */
    static final String HARBOUR = "{\"name\": \"Harbour Retail\", \"id\": 12, "
            + "\"child_organizations\": [{\"name\": \"Harbour Outlet\", \"id\": 13}]}";

    /**
     * A relative path, so it resolves against the test run's working directory; AirBeacon.of takes
     * a beacon from it by the number given.
     */
    static final Path DATA = Paths.get("stubs/server/data.json");
    private ApiServer server;
    /** The last screen openMyBeacons opened. */
    static ActivityController<MyBeaconsActivity> controller;

    @Before
    public void setUp() throws Exception {
        SdkTestEnv.device();
        // Clearing the radio keeps beacons added by an earlier test from being seen.
        BeaconRadio.clear();
        server = AppTestSupport.startServer();
    }

    @After
    public void tearDown() throws Exception {
        SdkTestEnv.finish();
        server.stop();
    }

    /** The launcher, with the session stored, goes on to My Beacons, which syncs its list and starts scanning. */
    static MyBeaconsActivity openMyBeacons(String plan) throws Exception {
        return openMyBeacons(MARIA_TOKEN, plan, HARBOUR, 16);
    }

    static MyBeaconsActivity openMyBeacons(String token, String plan, String organizations, int beacons) throws Exception {
        // With the session stored, LoginActivity forwards during setup; its started intent is
        // replayed into MyBeaconsActivity so that any extras it carries reach the screen.
        AppTestSupport.storeSession(token, plan, organizations);
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        Intent next = shadowOf(login).getNextStartedActivity();
        controller = Robolectric.buildActivity(MyBeaconsActivity.class, next).setup();
        final MyBeaconsActivity activity = controller.get();
        // The title becomes "My Beacons (n)" once the sync has filled the list: 16 for the default
        // organization, 6 for the outlet, 0 for an empty organization.
        AppTestSupport.waitFor("the synced list", () -> title(activity).equals("My Beacons (" + beacons + ")"));
        // runServices runs inside each poll so services started meanwhile get to run before
        // scanning() is read.
        AppTestSupport.waitFor("the scan", () -> {
            SdkTestEnv.runServices();
            return SdkTestEnv.scanning();
        });
        return activity;
    }

    static String title(MyBeaconsActivity activity) {
        // String.valueOf turns a missing title into "null" instead of throwing, so the waits keep
        // polling.
        return String.valueOf(activity.getSupportActionBar().getTitle());
    }

    @Test
    public void listsTheOrganizationsBeaconsAndOpensActiveOnes() throws Exception {
        MyBeaconsActivity activity = openMyBeacons("BA");

        ListView list = activity.findViewById(R.id.my_beacons_list);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(16, list.getAdapter().getCount());

        // A beacon the scan sees comes first, with its reading.
        BeaconRadio.add(AirBeacon.of(DATA, 7).moveTo(-60));
        // After beacon 7 is seen at -60 dBm, its row sorts first with a reading in dBm, while the
        // next row reads "Not in range".
        SdkTestEnv.live(3000);
        assertEquals("Garden", ((MBeacon) list.getAdapter().getItem(0)).getName());
        View row = list.getAdapter().getView(0, null, list);
        assertTrue(((TextView) row.findViewById(R.id.beacon_reading)).getText().toString().matches("-\\d+ dBm"));
        assertEquals("Not in range", ((TextView) list.getAdapter().getView(1, null, list)
                .findViewById(R.id.beacon_reading)).getText().toString());

        // Positions are found by name because the list order follows what the scan sees.
        int inactive = -1, active = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            MBeacon beacon = (MBeacon) list.getAdapter().getItem(i);
            if (beacon.getName().equals("Old shelf")) inactive = i;
            if (beacon.getName().equals("Lobby")) active = i;
        }
        // Clicking an inactive beacon only shows a snackbar; clicking an active one opens its
        // configuration with the beacon as the connectedBeacon extra.
        list.performItemClick(null, inactive, inactive);
        assertEquals("Please activate this beacon from the dashboard", AppTestSupport.snackbar(activity));
        list.performItemClick(null, active, active);
        Intent config = shadowOf(activity).getNextStartedActivity();
        assertEquals(BeaconConfigurationActivity.class.getName(), config.getComponent().getClassName());
        assertEquals("Lobby", ((MBeacon) config.getParcelableExtra("connectedBeacon")).getName());
    }

    /** A device that stores the sync's last page late. */
    @Implements(BeaconsDB.class)
    public static class LateLastPage {
        @RealObject
        private BeaconsDB real;

        /**
         * Replaces BeaconsDB.insertBeacons: a page with next set is stored at once, while the page
         * with next false is stored 300 ms later on a new thread, so the call returns before those
         * rows exist. An error there is thrown on that thread.
         */
        @Implementation
        public void insertBeacons(final JSONObject beacons, final boolean next) throws JSONException {
            if (next) {
                // reflector through Store calls the real method past this shadow; calling it on
                // real directly would come back into the shadow.
                reflector(Store.class, real).insertBeacons(beacons, true);
                return;
            }
            new Thread(() -> {
                try {
                    Thread.sleep(300);
                    reflector(Store.class, real).insertBeacons(beacons, false);
                } catch (InterruptedException | JSONException e) {
                    throw new AssertionError(e);
                }
            }).start();
        }
    }

    @ForType(BeaconsDB.class)
    interface Store {
        @Direct
        void insertBeacons(JSONObject beacons, boolean next) throws JSONException;
    }

    /** A list read that sees the rows stored so far, and returns once the last page is stored. */
    @Implements(Velbevo.class)
    public static class ReadDuringTheLastPage {
        @RealObject
        private Velbevo real;

        /**
         * Replaces Velbevo.getAllBeacons: it reads every 10 ms until rows exist, then waits until
         * BeaconsDB.isTableUpdated, and returns the earlier read, which can lack the late page.
         * Neither loop has a time limit.
         */
        @Implementation
        public ArrayList<MBeacon> getAllBeacons(long organization) throws InterruptedException {
            ArrayList<MBeacon> read = reflector(Read.class, real).getAllBeacons(organization);
            while (read.isEmpty()) {
                Thread.sleep(10);
                read = reflector(Read.class, real).getAllBeacons(organization);
            }
            while (!BeaconsDB.isTableUpdated) {
                Thread.sleep(10);
            }
            return read;
        }
    }

    @ForType(Velbevo.class)
    interface Read {
        @Direct
        ArrayList<MBeacon> getAllBeacons(long organization);
    }

    /**
     * With both shadows on, the first list read comes back partial; the test passes only if the
     * screen still ends with all six beacons.
     */
    @Test
    @Config(shadows = {LateLastPage.class, ReadDuringTheLastPage.class})
    public void theListIsWholeWhenTheLastPageIsStoredDuringItsRead() throws Exception {
        // The outlet's six beacons come on both pages of the sync.
        MyBeaconsActivity activity = openMyBeacons(MARIA_TOKEN, "BA",
                "{\"name\": \"Harbour Outlet\", \"id\": 13, \"child_organizations\": []}", 6);
        assertEquals(6, ((ListView) activity.findViewById(R.id.my_beacons_list)).getAdapter().getCount());
    }

    @Test
    public void theWarningBannerFollowsTheDeviceAndItsClickDoesWhatItSays() throws Exception {
        MyBeaconsActivity activity = openMyBeacons("BA");
        // handleWarningStates is called directly so each device change shows at once, without the
        // fragment's timer.
        MyBeaconsFragment fragment = activity.myBeaconsFragment;
        View banner = activity.findViewById(R.id.warning_container);
        TextView header = activity.findViewById(R.id.warning_header);
        assertEquals(View.GONE, banner.getVisibility());

        // Location services off.
        LocationManager lm = (LocationManager) activity.getSystemService(LocationManager.class);
        // Both providers are turned off, so no location source is left.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        fragment.handleWarningStates();
        assertEquals("Location is off", header.getText().toString());
        banner.performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // The location permission, withdrawn.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The conditions pile up: location is still off here, so the permission warning wins over
        // it, Bluetooth wins over both, and no network wins over all three.
        fragment.handleWarningStates();
        assertEquals("Location permission not granted", header.getText().toString());
        banner.performClick();
        // The banner click asks for the permission with request code 101.
        assertEquals(101, shadowOf(activity).getLastRequestedPermission().requestCode);

        // Bluetooth off.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        fragment.handleWarningStates();
        assertEquals("Bluetooth is off", header.getText().toString());
        banner.performClick();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());

        // No network at all.
        shadowOf((ConnectivityManager) activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        fragment.handleWarningStates();
        assertEquals("No internet connection", header.getText().toString());
        banner.performClick();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(banner.getVisibility() == View.VISIBLE);

        // A check the timer posts just before the screen closes runs after it has closed.
        Thread.sleep(3500);
        // Thread.sleep is real time: the fragment's timer posts its check during it, and idle runs
        // that check only after destroy, so an error in it fails the test.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anOrganizationWithNoBeaconsShowsAnEmptyList() throws Exception {
        MyBeaconsActivity activity = openMyBeacons("c5a8e1f4b7d0c3a6e9f2b5d8a1c4e7f0b3d6a9c2", "BA",
                "{\"name\": \"Quay Kiosk\", \"id\": 30, \"child_organizations\": []}", 0);
        // With no beacons, the progress view is hidden and the not-found view is shown instead of
        // the list.
        assertEquals(View.GONE, activity.progress.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.my_beacons_not_found).getVisibility());
    }

    @Test
    public void aFirstSyncThatFailsIsTriedAgain() throws Exception {
        // The first requests reach a server that drops them, once the real one is up.
        ServerSocket dropping = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // The app takes its server address from the velbevo.server system property.
        System.setProperty("velbevo.server", "http://127.0.0.1:" + dropping.getLocalPort());
        AppTestSupport.storeSession(MARIA_TOKEN, "BA", HARBOUR);
        Intent next = shadowOf(Robolectric.setupActivity(LoginActivity.class)).getNextStartedActivity();
        final MyBeaconsActivity activity = Robolectric.buildActivity(MyBeaconsActivity.class, next).setup().get();
        // One second lets the first sync go to the silent server; the property then points at the
        // real one, and the drop is followed by 500 ms for a retry to start.
        Thread.sleep(1000);
        System.setProperty("velbevo.server", server.baseUrl());
        dropping.close();
        Thread.sleep(500);
        // The full default count of 16 shows that a later attempt synced the list.
        AppTestSupport.waitFor("the synced list", () -> title(activity).equals("My Beacons (16)"));
    }
    @Test
    public void theReSwitcherChangesTheListWhenTheDrawerCloses() throws Exception {
        // Opened with plan RE, whose drawer header has the organization switcher.
        MyBeaconsActivity activity = openMyBeacons("RE");
        NavigationView navigation = activity.findViewById(R.id.main_navigation);
        DrawerLayout drawer = activity.findViewById(R.id.main_drawer_layout);
        // Robolectric draws nothing, so the drawer's slide never runs: it opens and closes at once.
        drawer.openDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // After the switcher click, menu item ids are organization ids: the child 13 is listed and
        // the current organization 12 is not.
        navigation.getHeaderView(0).findViewById(R.id.organization_switcher).performClick();
        assertEquals("Harbour Outlet", navigation.getMenu().findItem(13).getTitle().toString());
        assertEquals(null, navigation.getMenu().findItem(12));
        navigation.getMenu().performIdentifierAction(13, 0);
        // The list changes only once the drawer closes after the pick.
        drawer.closeDrawer(GravityCompat.START, false);

        AppTestSupport.waitFor("the outlet's list", () -> title(activity).equals("My Beacons (6)"));
        assertEquals(13, VelbevoApp.currentOrganization.getId());
        ListView list = activity.findViewById(R.id.my_beacons_list);
        assertEquals(6, list.getAdapter().getCount());
        // Every row now belongs to organization 13; the first one is checked.
        assertEquals(13, ((MBeacon) list.getAdapter().getItem(0)).getOrganization());
        // The regular menu, with logout, is back after the switch.
        assertTrue(navigation.getMenu().findItem(R.id.nav_logout) != null);
    }
    @Test
    public void aRulesNotificationOpensNotificationHandler() throws Exception {
        MyBeaconsActivity activity = openMyBeacons("BA");
        final NotificationManager manager = activity.getSystemService(NotificationManager.class);
        // Beacon 1 at -60 dBm fires the welcome rule; the wait allows up to 10000 ms for the
        // notification.
        BeaconRadio.add(AirBeacon.of(DATA, 1).moveTo(-60));
        SdkTestEnv.live(3000);
        SdkTestEnv.await(() -> shadowOf(manager).getAllNotifications().size() > 0, 10000);

        Notification welcome = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Welcome", welcome.extras.getString(Notification.EXTRA_TITLE));
        // getSavedIntent gives the intent inside the PendingIntent, so building
        // NotificationHandler from it acts as a tap.
        Intent tap = shadowOf(welcome.contentIntent).getSavedIntent();
        NotificationHandler handler = Robolectric.buildActivity(NotificationHandler.class, tap).setup().get();
        Intent tab = shadowOf(handler).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals("https://www.company.example/welcome", tab.getDataString());
        // NotificationHandler opens the rule's page with ACTION_VIEW and finishes itself.
        assertTrue(handler.isFinishing());
    }
}
