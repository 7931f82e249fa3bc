/*
 * Runs a full configuration round trip for one beacon. setUp starts the stub API server on the
 * shared data file, sets the "velbevo.server" property to its base URL and puts the matching
 * AirBeacon on the air. sync() returns the stored record, which goes to connectToBeacon, and
 * writeToBeacon is called only after the connect callback reports no error. The listeners only
 * record callbacks in fields, and onTheAir keeps the radio and main looper running until a test's
 * condition on them holds.
 */
package com.zensadex.velbevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.zensadex.velbevo.core.MSException;
import com.zensadex.velbevo.interfaces.BeaconConnectionListener;
import com.zensadex.velbevo.interfaces.MSSyncListener;
import com.zensadex.velbevo.models.MBeacon;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import stubs.beacons.AirBeacon;
import stubs.beacons.BeaconRadio;
import stubs.server.ApiServer;

/** A Sensoro beacon configured through BeaconConnection: connect with the key, write, PUT, sync back. */
@RunWith(RobolectricTestRunner.class)
public class SensoroConnectionTest {
    /**
     * The server and AirBeacon.of read the same file, so the beacon heard on the air carries the
     * values of the record the server returns.
     */
    private static final Path DATA = Paths.get("stubs/server/data.json");
    private static final int SENSORO_BEACON = 12;
    private ApiServer server;
    private Application app;
    /**
     * sync() resets this count, so its wait on synced == 1 sees only the current initialization.
     */
    private int synced;
    /**
     * Each callback appends its error here. The tests wait on the list size, then expect null for
     * success.
     */
    private final List<MSException> connections = new ArrayList<>();
    private final List<MSException> posts = new ArrayList<>();

    private final BeaconConnectionListener listener = new BeaconConnectionListener() {
        @Override
        public void onConnectionComplete(MSException error, BeaconType type) {
            connections.add(error);
        }

        @Override
        public void onPostComplete(MSException error) {
            posts.add(error);
        }

        @Override
        public void onWriteComplete(MSException error, BeaconType type) {
        }
    };

    private final MSSyncListener syncListener = new MSSyncListener() {
        @Override
        public void onSuccess() {
            synced++;
        }

        // Failures are ignored, so a failed sync shows only as the "timed out" assertion.
        @Override
        public void onFailure(MSException error) {
        }
    };

    @Before
    public void setUp() throws Exception {
        app = SdkTestEnv.device();
        server = ApiServer.start(DATA);
        System.setProperty("velbevo.server", server.baseUrl());
        BeaconRadio.add(AirBeacon.of(DATA, SENSORO_BEACON).moveTo(-55));
    }

    @After
    public void tearDown() throws Exception {
        SdkTestEnv.finish();
        System.clearProperty("velbevo.server");
        server.stop();
    }

    /** Syncs through a fresh SDK and returns the stored beacon. */
    private MBeacon sync() throws Exception {
        app = SdkTestEnv.device();
        synced = 0;
        final Velbevo velbevo = Velbevo.initialize(app, VelbevoSyncTest.TOKEN, syncListener);
        // 22 is every organization's beacons, so the whole list is stored before the search below.
        onTheAir(() -> synced == 1 && velbevo.getAllBeacons(-1).size() == 22);
        for (MBeacon beacon : velbevo.getAllBeacons(-1)) {
            if (beacon.getId() == SENSORO_BEACON) {
                return beacon;
            }
        }
        throw new AssertionError("beacon not synced");
    }

    /** Lets time pass with the beacon advertising until the condition holds. */
    private static void onTheAir(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            // The 20 s limit is wall-clock time, checked before each round.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each round sends one scan result per present advertiser. An AirBeacon cycles through
            // four frames, so four rounds carry each frame once.
            BeaconRadio.broadcast();
            // Advances the main looper's clock 500 ms and runs the tasks that fall due.
            shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
            // idleFor runs only main-looper work, so this real sleep lets other threads progress.
            Thread.sleep(20);
        }
    }

    @Test
    public void configuredValuesReachTheBeaconAndTheServer() throws Exception {
        BeaconConnection.connectToBeacon(app, listener, sync(), "h4rb0ur");
        onTheAir(() -> connections.size() == 1);
        assertNull(connections.get(0));

        // Power index 7 is 4 dBm, interval index 3 is 318.75 ms.
        BeaconConnection.writeToBeacon("Back door", 7, 3, 2);
        onTheAir(() -> posts.size() == 1);
        assertNull(posts.get(0));

        MBeacon stored = sync();
        assertEquals("Back door", stored.getName());
        assertEquals(4, stored.getTxPower());
        // 318.75 ms comes back as 318, its whole milliseconds.
        assertEquals(318, stored.getAdvertisingInterval());
        assertTrue(stored.getBeaconMeta().contains("\"hardware_type\":2"));
    }

    @Test
    public void wrongKeyIsRefusedAsIncorrectPassword() throws Exception {
        BeaconConnection.connectToBeacon(app, listener, sync(), "guess");
        onTheAir(() -> connections.size() == 1);
        // "guess" is expected to fail with code 52, where "h4rb0ur" connects.
        assertEquals(52, connections.get(0).getErrorCode());
        assertTrue(connections.get(0).getMessage().endsWith("incorrect password"));
    }
}
