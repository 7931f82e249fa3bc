/*
 * Tests the SDK's analytics: events logged while scanning are stored in AnalyticsDB under headers,
 * posted to the ApiServer in packets carrying the user's attributes, and deleted once a post is
 * answered. Each test starts its own server over ScanningTest.DATA and the SDK through
 * ScanningTest.start. storedEvents counts rows left in the EVENTS table, and postedEvents flattens
 * each received packet's events array in posting order. tearDown ends the SDK and puts back the
 * shared state tests change: the posting interval and the server property.
 */
package com.zensadex.velbevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;

import com.zensadex.velbevo.DB.AnalyticsDB;
import com.zensadex.velbevo.DB.BeaconsDB;
import com.zensadex.velbevo.core.MSException;
import com.zensadex.velbevo.models.MSBeacon;
import com.zensadex.velbevo.utils.VelbevoValues;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import stubs.beacons.AirBeacon;
import stubs.beacons.BeaconRadio;
import stubs.server.ApiServer;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.zensadex.velbevo")
public class AnalyticsTest {
    private ApiServer server;

    @After
    public void tearDown() throws Exception {
        SdkTestEnv.finish();
        VelbevoValues.analyticsPostInterval = 20;
        System.clearProperty("velbevo.server");
        server.stop();
    }

    /**
     * COUNT(*) returns one row even for an empty table, so moveToFirst finds it and the count can
     * be 0.
     */
    private static int storedEvents() {
        Cursor c = AnalyticsDB.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase()
                .rawQuery("SELECT COUNT(*) FROM EVENTS", null);
        c.moveToFirst();
        int count = c.getInt(0);
        c.close();
        return count;
    }

    /** The events the server got, in the order they were posted. */
    private List<JSONObject> postedEvents() throws Exception {
        List<JSONObject> posted = new ArrayList<>();
        for (JSONObject packet : server.events()) {
            JSONArray events = packet.getJSONArray("events");
            for (int i = 0; i < events.length(); i++) {
                posted.add(events.getJSONObject(i));
            }
        }
        return posted;
    }

    private List<String> postedEventTypes() throws Exception {
        List<String> types = new ArrayList<>();
        for (JSONObject event : postedEvents()) {
            types.add(event.getString("eventType"));
        }
        return types;
    }

    @Test
    public void eventsArePostedWithTheUserAttributesAndThenDeleted() throws Exception {
        // A short posting interval lets posts happen within the test's waits; tearDown restores
        // 20.
        VelbevoValues.analyticsPostInterval = 1;
        server = ApiServer.start(ScanningTest.DATA);
        Velbevo velbevo = ScanningTest.start(server, new ArrayList<MSException>());
        velbevo.setUserName("Ada", "Lovelace");
        velbevo.setUserAge(36);
        velbevo.setUserGender("f");
        velbevo.setUserEmail("ada@example.com");

        BeaconRadio.add(AirBeacon.of(ScanningTest.DATA, 1).moveTo(-60));
        SdkTestEnv.live(3000);
        // The wait ends when a beaconEnter was posted and no event is left stored, meaning every
        // post was answered and its events deleted; it allows up to 20000 ms.
        SdkTestEnv.await(() -> postedEventTypes().contains("beaconEnter") && storedEvents() == 0, 20000);

        assertTrue(postedEventTypes().containsAll(java.util.Arrays.asList("regionEnter", "ruleTriggered")));
        JSONObject packet = server.events().get(0);
        // The user attributes travel once per packet, not per event; first and last name are
        // joined with a space.
        assertEquals("Ada Lovelace", packet.getString("name"));
        assertEquals("ada@example.com", packet.getString("email"));
        assertEquals(36, packet.getInt("age"));
        assertEquals("f", packet.getString("gender"));
        assertEquals("f94dbb23-2266-7822-3782-57beac0952ac:100:1",
                packet.getJSONArray("events").getJSONObject(0).getString("beaconKey"));
    }

    @Test
    public void eachEventIsPostedOnceAfterScanningRestartsAndAnOfflineVisit() throws Exception {
        VelbevoValues.analyticsPostInterval = 1;
        server = ApiServer.start(ScanningTest.DATA);
        Velbevo velbevo = ScanningTest.start(server, new ArrayList<MSException>());
        // As My Beacons does on leaving and coming back.
        for (int i = 0; i < 3; i++) {
            velbevo.stopScanningBeacons(null);
            SdkTestEnv.live(500);
            velbevo.startScanningBeacons(null);
            SdkTestEnv.await(SdkTestEnv::scanning, 10000);
        }
        // A visit of three beacons without a connection: its events fill more than one header.
        SdkTestEnv.serverGone();
        AirBeacon lobby = AirBeacon.of(ScanningTest.DATA, 1).moveTo(-60);
        AirBeacon checkout = AirBeacon.of(ScanningTest.DATA, 3).moveTo(-45);
        AirBeacon garden = AirBeacon.of(ScanningTest.DATA, 7).moveTo(-35);
        for (AirBeacon beacon : new AirBeacon[]{lobby, checkout, garden}) {
            BeaconRadio.add(beacon);
            SdkTestEnv.live(5000);
        }
        lobby.takeAway();
        checkout.takeAway();
        garden.takeAway();
        // The beacons are taken away and 40000 ms of SdkTestEnv.live lets their exits be logged
        // while still offline.
        SdkTestEnv.live(40000);
        System.setProperty("velbevo.server", server.baseUrl());
        // Most of a posting period, in which each posting timer ticks once at most before the
        // app's thread takes their posts.
        Thread.sleep(900);
        SdkTestEnv.await(() -> storedEvents() == 0, 20000);

        List<String> posted = new ArrayList<>();
        for (JSONObject event : postedEvents()) {
            posted.add(event.toString());
        }
        // LinkedHashSet keeps first-seen order and drops repeats, so equality means no event's
        // JSON text was posted twice.
        assertEquals(new ArrayList<>(new java.util.LinkedHashSet<>(posted)), posted);
        assertTrue(postedEventTypes().containsAll(java.util.Arrays.asList("beaconEnter", "beaconExit")));
    }

    @Test
    public void aReplyDeletesOnlyThePostedEventsOfItsHeader() throws Exception {
        server = ApiServer.start(ScanningTest.DATA);
        ScanningTest.start(server, new ArrayList<MSException>());
        Application app = RuntimeEnvironment.getApplication();
        MSAnalytics analytics = new MSAnalytics(app);
        // Posting is stopped, so headers are filled and deleted only by the calls below.
        analytics.stopPosting();
        MSBeacon lobby = BeaconsDB.getInstance(app).getBeaconByID(1);
        AnalyticsDB db = AnalyticsDB.getInstance(app);
        analytics.logEvent("beaconEnter", new HashMap<String, String>(), lobby);
        long first = db.getLatestHeader();
        // Ten events fill the first header, whose post is not answered yet; the next two go to a
        // second header, and its post carries them. A third comes before that post's reply.
        for (int i = 0; i < 11; i++) {
            analytics.logEvent("beaconRanged", new HashMap<String, String>(), lobby);
        }
        long second = db.getLatestHeader();
        analytics.logEvent("beaconExit", new HashMap<String, String>(), lobby);
        // Counts: 1 beaconEnter and 9 beaconRanged fill the first header to 10; the other 2 go to
        // the second, the beaconExit makes it 3, and deleting the 2 posted ones leaves 1 there
        // while the first keeps its 10.
        db.deleteEventsAndHeader(second, 2);

        assertEquals(10, db.numberOfEventsInHeader(first));
        assertEquals(1, db.numberOfEventsInHeader(second));
    }
}
