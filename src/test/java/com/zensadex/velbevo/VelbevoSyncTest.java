/*
 * Checks what Velbevo.initialize stores from the stub API server: the beacons and rules in
 * BeaconsDB and RuleDB, how a later sync replaces them, and the isTableUpdated flag during a paged
 * sync. It also covers the organization filter of getAllBeacons and the failures without location
 * permission or server. startServer creates the device, starts the server and sets
 * "velbevo.server", and tearDown undoes all three. The listener only counts successes and collects
 * failures, which the tests poll with SdkTestEnv.await and a 20 s limit.
 */
package com.zensadex.velbevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import android.app.Application;
import android.database.Cursor;
import android.os.Looper;

import com.zensadex.velbevo.core.MSException;
import com.zensadex.velbevo.interfaces.MSErrorListener;
import com.zensadex.velbevo.interfaces.MSSyncListener;

import com.zensadex.velbevo.DB.BeaconsDB;
import com.zensadex.velbevo.DB.RuleDB;
import com.zensadex.velbevo.models.MBeacon;
import com.zensadex.velbevo.models.MSRule;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.nio.file.Paths;

import stubs.server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class VelbevoSyncTest {
    /**
     * Package-private, so SensoroConnectionTest syncs with the same token.
     */
    static final String TOKEN = "3f9a1c7e5b2d4f60a8e1c9b7d3f5a2e4c6b8d0f1";
    private ApiServer server;
    private final List<MSException> failures = new ArrayList<>();
    private int successes;

    private final MSSyncListener listener = new MSSyncListener() {
        @Override
        public void onSuccess() {
            successes++;
        }

        @Override
        public void onFailure(MSException error) {
            failures.add(error);
        }
    };

    private Application startServer() throws Exception {
        Application app = SdkTestEnv.device();
        server = ApiServer.start(Paths.get("stubs/server/data.json"));
        System.setProperty("velbevo.server", server.baseUrl());
        return app;
    }

    @After
    public void tearDown() throws Exception {
        SdkTestEnv.finish();
        System.clearProperty("velbevo.server");
        // server stays null in tests that never call startServer.
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void initializeSyncsBeaconsAndRulesOfTheOrganization() throws Exception {
        final Application app = startServer();
        assertNotNull(Velbevo.initialize(app, TOKEN, 12L, listener));
        // Polling the stored tables as well as the callback count lets the assertions below read
        // complete tables.
        SdkTestEnv.await(() -> successes == 1 && BeaconsDB.isTableUpdated
                && RuleDB.getInstance(app).getAllRules().size() == 6, 20000);
        assertEquals(0, failures.size());
        assertEquals(16, BeaconsDB.getInstance(app).getBeacons(12).size());
        MSRule welcome = RuleDB.getInstance(app).getRuleByID(9);
        assertEquals("Welcome at the entrance", welcome.getName());
        assertEquals(1, welcome.getEvent());
        // moveToFirst is needed before getString, and rule 9 is expected to store "B" in
        // APPLY_RULE.
        Cursor applyBy = RuleDB.getInstance(app).getReadableDatabase().rawQuery("SELECT APPLY_RULE FROM RULES WHERE ID = 9", null);
        applyBy.moveToFirst();
        assertEquals("B", applyBy.getString(0));
        applyBy.close();
    }

    @Test
    public void aSecondSyncReplacesTheStoredBeaconsAndRules() throws Exception {
        final Application app = startServer();
        Velbevo.initialize(app, TOKEN, 12L, listener);
        SdkTestEnv.await(() -> successes == 1 && BeaconsDB.getInstance(app).getBeacons(12).size() == 16
                && RuleDB.getInstance(app).getAllRules().size() == 6, 20000);
        // The Lobby beacon and its welcome rule were removed on the server.
        JSONObject data = SdkTestEnv.data();
        // Index 0 of each array is taken to be the removed pair, so the counts drop from 16 to 15
        // beacons and from 6 to 5 rules.
        data.getJSONArray("beacons").remove(0);
        data.getJSONArray("rules").remove(0);
        server.stop();
        // The new server's base URL may differ, so the property is set again before the second
        // initialize.
        server = SdkTestEnv.serve(data);
        System.setProperty("velbevo.server", server.baseUrl());

        // This uses the same Application as the first sync, so the stored rows must be replaced,
        // not added to. successes must reach 2.
        Velbevo.initialize(app, TOKEN, 12L, listener);
        SdkTestEnv.await(() -> successes == 2 && BeaconsDB.getInstance(app).getBeacons(12).size() == 15
                && RuleDB.getInstance(app).getAllRules().size() == 5, 20000);
        assertEquals(0, failures.size());
    }

    @Test
    public void aNewSyncMarksTheBeaconTableUnfinishedFromItsWipeUntilItsLastPageIsStored() throws Exception {
        final Application app = startServer();
        final Velbevo velbevo = Velbevo.initialize(app, TOKEN, 0L, listener);
        SdkTestEnv.await(() -> successes == 1 && BeaconsDB.isTableUpdated, 20000);
        // All 22 beacons of the organizations come in two pages; the answers run one at a time.
        Velbevo.initialize(app, TOKEN, 0L, listener);
        // Latches true once isTableUpdated is seen false at any point of the second sync.
        boolean unfinished = false;
        // Runs the main looper one task at a time and samples the flag after each task, so a false
        // state between the wipe and the last page cannot pass unseen within one longer idle. The
        // loop stops at the second success or after about 20 s of 5 ms steps.
        for (long waited = 0; successes < 2 && waited < 20000; waited += 5) {
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
            unfinished |= !BeaconsDB.isTableUpdated;
            Thread.sleep(5);
        }
        assertTrue(unfinished);
        SdkTestEnv.await(() -> BeaconsDB.isTableUpdated && velbevo.getAllBeacons(-1).size() == 22, 20000);
    }

    @Test
    public void getAllBeaconsReturnsTheOrganizationsBeacons() throws Exception {
        final Application app = startServer();
        final Velbevo velbevo = Velbevo.initialize(app, TOKEN, 0L, listener);
        SdkTestEnv.await(() -> successes == 1 && velbevo.getAllBeacons(-1).size() == 22, 20000);
        // Organization 13 has 6 beacons, and each one returned must carry organization 13.
        List<MBeacon> outlet = velbevo.getAllBeacons(13);
        assertEquals(6, outlet.size());
        for (MBeacon beacon : outlet) {
            assertEquals(13L, beacon.getOrganization());
        }
    }

    @Test
    public void initializeWithoutLocationPermissionThrows() throws Exception {
        Application app = SdkTestEnv.device();
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        try {
            // The cast picks the overload taking an MSErrorListener. Both overloads must throw at
            // once.
            Velbevo.initialize(app, TOKEN, (MSErrorListener) error -> failures.add(error));
            fail("no exception with an error listener");
        } catch (MSException e) {
            assertEquals("Requires location permission", e.getMessage());
        }
        try {
            Velbevo.initialize(app, TOKEN, listener);
            fail("no exception with a sync listener");
        } catch (MSException e) {
            assertEquals("Requires location permission", e.getMessage());
        }
    }

    @Test
    public void unreachableServerWithNoStoredDataFailsWithCode12() throws Exception {
        Application app = SdkTestEnv.device();
        // Port 1 on loopback, where connecting is expected to fail.
        System.setProperty("velbevo.server", "http://127.0.0.1:1");
        Velbevo velbevo = Velbevo.initialize(app, TOKEN, 12L, listener);
        assertNotNull(velbevo);
        // Two onFailure calls are expected, each with code 12, even though initialize returned an
        // instance.
        SdkTestEnv.await(() -> failures.size() == 2, 20000);
        assertEquals(12, failures.get(0).getErrorCode());
        assertEquals(12, failures.get(1).getErrorCode());
    }
}
