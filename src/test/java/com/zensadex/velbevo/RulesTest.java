package com.zensadex.velbevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zensadex.velbevo.DB.NotificationsDB;
import com.zensadex.velbevo.DB.PendingWebhookDB;
import com.zensadex.velbevo.DB.RuleDB;
import com.zensadex.velbevo.DB.RulePlaceCorrelation;
import com.zensadex.velbevo.core.MSException;
import com.zensadex.velbevo.interfaces.MSSyncListener;
import com.zensadex.velbevo.models.MSRule;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.beacons.AirBeacon;
import stubs.beacons.BeaconRadio;
import stubs.server.ApiServer;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.zensadex.velbevo")
public class RulesTest {
    /**
     * Shares ScanningTest's path, so a beacon index passed to AirBeacon.of names the same beacon
     * in both classes.
     */
    private static final Path DATA = ScanningTest.DATA;
    private ApiServer server;
    /**
     * Collects the MSExceptions reported by start's error listener and, in the offline test, by
     * the sync listener's onFailure.
     */
    private final List<MSException> errors = new ArrayList<>();

    @After
    public void tearDown() throws Exception {
        // finish runs first: it cancels Volley requests still on the way and destroys services
        // while the SDK statics still stand. The server property is cleared next, so a later start
        // sets its own address.
        SdkTestEnv.finish();
        System.clearProperty("velbevo.server");
        server.stop();
    }

    /**
     * Reads every notification the shadow NotificationManager holds and keeps its EXTRA_TITLE.
     * Tests poll it inside await, because notifications are posted only as the looper runs.
     */
    private static List<String> notificationTitles() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> titles = new ArrayList<>();
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            titles.add(notification.extras.getString(Notification.EXTRA_TITLE));
        }
        return titles;
    }

    @Test
    public void campOnRulesPostTheirNotificationAndWebhookWhenTheirAttributesHold() throws Exception {
        server = ApiServer.start(DATA);
        Velbevo velbevo = ScanningTest.start(server, errors);
        SdkTestEnv.Heard heard = new SdkTestEnv.Heard();
        velbevo.setBeaconScannerCallbacks(heard);
        // visitor=42 becomes part of the webhook post's body; it is checked below as the post's
        // visitor field.
        velbevo.addValuesToWebhook("visitor", "42");
        // Supplies the age value that the custom attributes of the Adults offer rule are matched
        // against.
        velbevo.setFilterValue("age", 30);

        // Each beacon added is louder than the one before (-60, -45, then -35 dBm), so each takes
        // over camping, and heard.camped ends as Lobby, Checkout 1, Garden.
        BeaconRadio.add(AirBeacon.of(DATA, 1).moveTo(-60));
        SdkTestEnv.live(3000);
        SdkTestEnv.await(() -> notificationTitles().contains("Welcome"), 10000);

        BeaconRadio.add(AirBeacon.of(DATA, 3).moveTo(-45));
        SdkTestEnv.live(5000);
        // Polled, because the webhook is posted over HTTP. One post after 5 s of camping at the
        // checkout means the webhook fired once.
        SdkTestEnv.await(() -> server.webhookPosts("crm").size() == 1, 10000);
        JSONObject post = server.webhookPosts("crm").get(0);
        assertEquals("beacon", post.getString("source"));
        assertEquals("main", post.getString("store"));
        assertEquals("42", post.getString("visitor"));
        // Only a positive timestamp is required, since its value comes from the clock.
        assertTrue(post.getLong("timestamp") > 0);

        BeaconRadio.add(AirBeacon.of(DATA, 7).moveTo(-35));
        SdkTestEnv.live(5000);
        assertEquals(Arrays.asList("Lobby", "Checkout 1", "Garden"), heard.camped);
        // containsAll, not equality: other rules may fire as well, and only these three are
        // required.
        assertTrue(heard.rules.containsAll(Arrays.asList("Welcome at the entrance", "Checkout to CRM", "Adults offer")));
        SdkTestEnv.await(() -> notificationTitles().contains("Adults offer"), 10000);
    }

    @Test
    public void aWebhookFiredOfflineStaysQueuedUntilItsPostGoesThrough() throws Exception {
        JSONObject data = SdkTestEnv.data();
        // The CRM webhook's last parameter is left empty.
        data.getJSONArray("webhooks").getJSONObject(0).getJSONObject("meta").getJSONObject("params").put("store", "");
        server = SdkTestEnv.serve(data);
        Velbevo velbevo = ScanningTest.start(server, errors);
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is kept so it can be restored later; setting null makes the device
        // report no connection while the webhook fires.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        velbevo.addValuesToWebhook("visitor", "7");

        BeaconRadio.add(AirBeacon.of(DATA, 3).moveTo(-60));
        SdkTestEnv.live(3000);
        // No post while offline: the webhook must wait in the pending table instead.
        assertEquals(0, server.webhookPosts("crm").size());

        // A one-element array, so the anonymous listener can increment a counter captured from the
        // method.
        final int[] synced = {0};
        MSSyncListener listener = new MSSyncListener() {
            @Override
            public void onSuccess() {
                synced[0]++;
            }

            @Override
            public void onFailure(MSException error) {
                errors.add(error);
            }
        };
        // Connected again, but the server does not answer yet.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        SdkTestEnv.serverGone();
        Velbevo.initialize(RuntimeEnvironment.getApplication(), VelbevoSyncTest.TOKEN, 12L, listener);
        // The test waits for the listener's second onSuccess even though the server does not
        // answer.
        SdkTestEnv.await(() -> synced[0] == 2, 10000);

        System.setProperty("velbevo.server", server.baseUrl());
        // With the live server's address restored, initializing again brings the third onSuccess,
        // and the queued webhook is posted then.
        Velbevo.initialize(RuntimeEnvironment.getApplication(), VelbevoSyncTest.TOKEN, 12L, listener);
        SdkTestEnv.await(() -> synced[0] == 3 && server.webhookPosts("crm").size() == 1, 10000);
        JSONObject post = server.webhookPosts("crm").get(0);
        assertEquals("beacon", post.getString("source"));
        assertEquals("7", post.getString("visitor"));
        assertEquals("", post.getString("store"));
        // After the post goes through, the pending entry must be removed from PendingWebhookDB,
        // not kept.
        SdkTestEnv.await(() -> PendingWebhookDB.getInstance(RuntimeEnvironment.getApplication()).getAllPendingWebhooks().isEmpty(), 10000);
    }

    @Test
    public void aDwellTimeRuleFiresOnlyWhenItsBeaconIsStayedAtForIt() throws Exception {
        JSONObject data = SdkTestEnv.data();
        JSONArray rules = data.getJSONArray("rules");
        for (int i = 0; i < rules.length(); i++) {
            if (rules.getJSONObject(i).getString("name").equals("Old welcome")) {
                // The Old welcome rule is served with state "A"; with that state it fires in the
                // second phase below.
                rules.getJSONObject(i).put("state", "A");
            }
        }
        server = SdkTestEnv.serve(data);
        Velbevo velbevo = ScanningTest.start(server, errors);
        SdkTestEnv.Heard heard = new SdkTestEnv.Heard();
        velbevo.setBeaconScannerCallbacks(heard);

        // First phase: the entrance is heard alone for 3 s and then taken away. Its exit is
        // reported after 40 s, but Old welcome must not fire.
        AirBeacon entrance = AirBeacon.of(DATA, 2).moveTo(-60);
        BeaconRadio.add(entrance);
        SdkTestEnv.live(3000);
        entrance.takeAway();
        SdkTestEnv.live(40000);
        assertEquals(Arrays.asList("Entrance"), heard.exited);
        assertFalse(heard.rules.contains("Old welcome"));

        // Left the lobby for the entrance, and stays there.
        AirBeacon lobby = AirBeacon.of(DATA, 1).moveTo(-60);
        BeaconRadio.add(lobby);
        // 10 s lets Lobby be camped first; then the entrance grows louder (-45 dBm) and stays for
        // 40 s after the lobby is gone, which fires Old welcome.
        SdkTestEnv.live(10000);
        entrance.moveTo(-45);
        lobby.takeAway();
        SdkTestEnv.live(40000);
        assertEquals(Arrays.asList("Entrance", "Lobby"), heard.exited);
        assertTrue(heard.rules.contains("Old welcome"));
    }

    @Test
    public void rulesWhoseLastCustomAttributeIsEmptyAreReadAndFire() throws Exception {
        JSONObject data = SdkTestEnv.data();
        JSONArray rules = data.getJSONArray("rules");
        for (int i = 0; i < rules.length(); i++) {
            JSONObject rule = rules.getJSONObject(i);
            if (rule.getString("name").equals("Adults offer") || rule.getString("name").equals("Entered the main store")) {
                // Both rules get two custom attributes, in reverse sequence order: age with value
                // "18", then city with an empty value.
                rule.put("custom_attributes", new JSONArray()
                        .put(new JSONObject("{\"sequence_number\": 2, \"operator\": 4, \"operand\": 2, \"value\": \"18\","
                                + " \"custom_attribute_data\": {\"name\": \"age\", \"attribute_type\": \"1\"}}"))
                        .put(new JSONObject("{\"sequence_number\": 1, \"operator\": 5, \"operand\": 2, \"value\": \"\","
                                + " \"custom_attribute_data\": {\"name\": \"city\", \"attribute_type\": \"3\"}}")));
            }
        }
        // The offer's picture is not given yet.
        data.getJSONArray("notifications").getJSONObject(2).put("media_url", new JSONObject().put("url", JSONObject.NULL));
        // The edited copy is served in place of the shared file.
        server = SdkTestEnv.serve(data);
        Velbevo velbevo = ScanningTest.start(server, errors);
        SdkTestEnv.Heard heard = new SdkTestEnv.Heard();
        velbevo.setBeaconScannerCallbacks(heard);
        velbevo.setFilterValue("age", 30);

        BeaconRadio.add(AirBeacon.of(DATA, 7).moveTo(-60));
        SdkTestEnv.live(3000);
        assertTrue(heard.rules.containsAll(Arrays.asList("Entered the main store", "Adults offer")));
        SdkTestEnv.await(() -> notificationTitles().contains("Adults offer"), 10000);
        Context app = RuntimeEnvironment.getApplication();
        // The notification with a null media URL is still stored with its title.
        assertEquals("Adults offer", NotificationsDB.getInstance(app).getNotificationsByID(7).getTitle());
        // Rule 14 keeps one custom attribute of the two served, and all 6 rules are read in spite
        // of the empty values.
        assertEquals(1, RuleDB.getInstance(app).getRuleByID(14).getCustomAttributes().size());
        assertEquals(6, RuleDB.getInstance(app).getAllRules().size());
        List<MSRule> placeRules = RulePlaceCorrelation.getInstance(app).getAllRulesForPlaces();
        assertEquals(1, placeRules.size());
        // The one rule tied to places keeps the age attribute as its first.
        assertEquals("age", placeRules.get(0).getCustomAttributes().get(0).getName());
    }
}
