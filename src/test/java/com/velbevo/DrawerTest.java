/*
 * Checks the drawer of the My Beacons screen under Robolectric. Each test opens the screen through
 * MyBeaconsActivityTest.openMyBeacons, which stores a session, waits for the synced list and the
 * scan, and uses the ApiServer started in setUp. The tests then fire drawer items by id and
 * inspect the intents the activity starts. setUp prepares the SDK's test device before the server
 * starts, and tearDown ends the SDK environment before the server stops.
 */
package com.velbevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.view.Menu;

import com.zensadex.velbevo.SdkTestEnv;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

import stubs.beacons.AirBeacon;
import stubs.beacons.BeaconRadio;
import stubs.server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        SdkTestEnv.device();
        server = AppTestSupport.startServer();
    }

    @After
    public void tearDown() throws Exception {
        SdkTestEnv.finish();
        server.stop();
    }

    /**
     * The returned Menu is read again after later steps, so an item count taken from it includes
     * items added after this call.
     */
    private static Menu drawerMenu(MyBeaconsActivity activity) {
        return ((NavigationView) activity.findViewById(R.id.main_navigation)).getMenu();
    }

    /** An app on the device that takes the intent. */
    private static void installHandlerFor(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "example.handler";
        info.activityInfo.name = "example.handler.Main";
        // addResolveInfoForIntent makes later package-manager queries for an equal intent find
        // this entry, so the mail and share intents have an app to go to.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    @Test
    public void feedbackAndShareStartTheirChoosersAndTheOtherItemsTheirScreens() throws Exception {
        MyBeaconsActivity activity = MyBeaconsActivityTest.openMyBeacons("BA");
        installHandlerFor(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")));
        installHandlerFor(new Intent(Intent.ACTION_SEND).setType("text/plain"));
        Menu menu = drawerMenu(activity);
        // The system prepares the options menu again; the drawer keeps one of each item.
        activity.invalidateOptionsMenu();
        // idleFor runs main-looper tasks due within one second, so the menu rebuild that
        // invalidateOptionsMenu posts has run before the items are counted; a drawer that added
        // its items again would show more than six.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(6, menu.size());

        menu.performIdentifierAction(R.id.nav_feedback, 0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real intent in EXTRA_INTENT; the mail intent keeps the mailto:
        // data and the first EXTRA_EMAIL recipient is checked.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:", mail.getDataString());
        assertEquals("support@company.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        menu.performIdentifierAction(R.id.nav_share, 0);
        chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // Only the end of the shared text is checked: a newline followed by the site address.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("\nhttps://www.company.example"));

        // Settings and change password start explicit intents, so the component class name tells
        // which screen opened.
        menu.performIdentifierAction(R.id.nav_settings, 0);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        menu.performIdentifierAction(R.id.nav_change_password, 0);
        assertEquals(ChangePasswordActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The SDK package is instrumented so its classes run inside Robolectric's sandbox along with
     * the app.
     */
    @Test
    @Config(instrumentedPackages = "com.zensadex.velbevo")
    public void logoutClearsTheSessionAndTheAccountsDataStopsScanningAndReturnsToSignIn() throws Exception {
        MyBeaconsActivity activity = MyBeaconsActivityTest.openMyBeacons("BA");
        VelbevoApp app = (VelbevoApp) activity.getApplicationContext();
        // skdInitialized is read as the SDK's state: 1 after My Beacons opens, 0 after logout.
        assertEquals(1, app.skdInitialized);

        drawerMenu(activity).performIdentifierAction(R.id.nav_logout, 0);
        // Logout leaves no default shared preference at all, not only the token.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getAll().isEmpty());
        assertEquals(0, app.skdInitialized);
        // runServices lets pending SDK services run, so the stop of scanning has taken effect
        // before scanning() is read.
        SdkTestEnv.runServices();
        assertFalse(SdkTestEnv.scanning());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Besides starting sign-in, logout finishes My Beacons.
        assertTrue(activity.isFinishing());

        // The next user's SDK knows nothing of the last account: its rules stay silent.
        MyBeaconsActivityTest.openMyBeacons("b7e2d9c4a1f6e3b8d5c2a9f7e4b1d8c6a3f0e5b2", "BA",
                "{\"name\": \"Corner Cafe\", \"id\": 20, \"child_organizations\": []}", 3);
        // Beacon 1 at -60 dBm is the one that raises a "Welcome" notification in
        // MyBeaconsActivityTest; with a new token and organization 20, no notification with that
        // title may appear after 5000 ms of SdkTestEnv.live.
        BeaconRadio.add(AirBeacon.of(MyBeaconsActivityTest.DATA, 1).moveTo(-60));
        SdkTestEnv.live(5000);
        for (Notification notification : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            assertNotEquals("Welcome", notification.extras.getString(Notification.EXTRA_TITLE));
        }
    }
}
