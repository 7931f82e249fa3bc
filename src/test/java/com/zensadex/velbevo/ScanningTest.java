package com.zensadex.velbevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanSettings;

import com.zensadex.velbevo.DB.BeaconsDB;
import com.zensadex.velbevo.core.MSException;
import com.zensadex.velbevo.interfaces.MSErrorListener;
import com.zensadex.velbevo.models.MBeacon;
import com.zensadex.velbevo.scanner.Beacon;
import com.zensadex.velbevo.scanner.PowerMode;
import com.zensadex.velbevo.scanner.ScanCallbacks;
import com.zensadex.velbevo.scanner.ScannerException;
import com.zensadex.velbevo.scanner.VelbevoScanner;
import com.zensadex.velbevo.scanner.filters.FilterMode;
import com.zensadex.velbevo.utils.LatchLatency;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubs.beacons.AirBeacon;
import stubs.beacons.BeaconRadio;
import stubs.server.ApiServer;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.zensadex.velbevo")
public class ScanningTest {
    /**
     * A relative path, so it resolves only from a working directory that contains stubs/server.
     * The file holds both the server's data and the beacons AirBeacon.of builds by index.
     */
    static final Path DATA = Paths.get("stubs/server/data.json");
    private ApiServer server;

    @After
    public void tearDown() throws Exception {
        SdkTestEnv.finish();
        System.clearProperty("velbevo.server");
        server.stop();
    }

    /** Initializes the SDK against the server stand-in; returns once the sync is done and scanning has started. */
    static Velbevo start(ApiServer server, final List<MSException> errors) throws Exception {
        // device() clears the SDK's static state, so it must run before initialize.
        Application app = SdkTestEnv.device();
        System.setProperty("velbevo.server", server.baseUrl());
        Velbevo velbevo = Velbevo.initialize(app, VelbevoSyncTest.TOKEN, 12L, new MSErrorListener() {
            @Override
            public void onError(MSException error) {
                errors.add(error);
            }
        });
        // Both conditions are needed: with only the table updated, the scan may not be on yet, and
        // beacons added afterwards would fall at different points of the scan's cycle from run to
        // run.
        SdkTestEnv.await(() -> BeaconsDB.isTableUpdated && SdkTestEnv.scanning(), 20000);
        return velbevo;
    }

    @Test
    public void accountBeaconsAreScannedCampedAndExited() throws Exception {
        List<MSException> errors = new ArrayList<>();
        server = ApiServer.start(DATA);
        Velbevo velbevo = start(server, errors);
        SdkTestEnv.Heard heard = new SdkTestEnv.Heard();
        velbevo.setBeaconScannerCallbacks(heard);
        final List<MBeacon> entranceReadings = new ArrayList<>();
        // Readings for the beacon this key names are collected; at least one is required below.
        velbevo.setSingleBeaconCallback("F94DBB23-2266-7822-3782-57BEAC0952AC:100:2", entranceReadings::add);
        AirBeacon lobby = AirBeacon.of(DATA, 1).moveTo(-60);
        AirBeacon entrance = AirBeacon.of(DATA, 2).moveTo(-82);
        BeaconRadio.add(lobby);
        // The entrance sends only iBeacon frames, yet it must still be reported by name.
        BeaconRadio.add(SdkTestEnv.iBeaconOnly(entrance));
        // Beacon 23 is the loudest, yet the scanned names below list only Entrance and Lobby.
        BeaconRadio.add(AirBeacon.of(DATA, 23).moveTo(-50));

        SdkTestEnv.live(10000);
        assertEquals(Collections.emptyList(), errors);
        // Only Lobby is camped; the entrance at -82 dBm is scanned but never camped.
        assertEquals(Collections.singletonList("Lobby"), heard.camped);
        List<String> names = new ArrayList<>();
        for (MBeacon beacon : heard.scanned) {
            names.add(beacon.getName());
            if (beacon.getName().equals("Lobby")) {
                // A margin of 5 dB around the -60 dBm signal allows for variation in the readings.
                assertTrue(beacon.getRSSI() > -65);
                assertTrue(beacon.getDistance() > 0);
            }
        }
        // Sorted, because the order of the scanned list is not fixed.
        Collections.sort(names);
        assertEquals(Arrays.asList("Entrance", "Lobby"), names);
        assertTrue(entranceReadings.size() > 0);

        lobby.takeAway();
        entrance.takeAway();
        // After 40 s without beacons, only Lobby, the one camped, is exited, the Goodbye rule
        // fires and the scanned list is empty.
        SdkTestEnv.live(40000);
        assertEquals(Collections.singletonList("Lobby"), heard.exited);
        assertTrue(heard.rules.contains("Goodbye"));
        assertEquals(0, heard.scanned.size());
    }

    @Test
    public void powerModeAndLatchLatencyChangeScanningAndCamping() throws Exception {
        server = ApiServer.start(DATA);
        Velbevo velbevo = start(server, new ArrayList<MSException>());
        velbevo.setPowerMode(PowerMode.LOW);
        // The scan is stopped and started again, so the new scan is made with LOW power settings.
        velbevo.stopScanningBeacons(null);
        SdkTestEnv.live(1000);
        velbevo.startScanningBeacons(null);
        SdkTestEnv.await(() -> !scans().isEmpty(), 10000);
        assertEquals(ScanSettings.SCAN_MODE_LOW_POWER, scans().get(0).scanSettings().getScanMode());

        SdkTestEnv.Heard heard = new SdkTestEnv.Heard();
        velbevo.setBeaconScannerCallbacks(heard);
        // With HIGH latch latency, the entrance at -55 dBm does not take over from the lobby at
        // -60 dBm within 5 s. After the switch to LOW it does, so camped becomes Lobby then
        // Entrance.
        velbevo.setLatchLatency(LatchLatency.HIGH);
        BeaconRadio.add(AirBeacon.of(DATA, 1).moveTo(-60));
        SdkTestEnv.live(5000);
        BeaconRadio.add(AirBeacon.of(DATA, 2).moveTo(-55));
        SdkTestEnv.live(5000);
        assertEquals(Collections.singletonList("Lobby"), heard.camped);
        velbevo.setLatchLatency(LatchLatency.LOW);
        SdkTestEnv.live(5000);
        assertEquals(Arrays.asList("Lobby", "Entrance"), heard.camped);
    }

    @Test
    public void theStrongerOfTwoNeighboursTakesOverTheCampedBeacon() throws Exception {
        server = ApiServer.start(DATA);
        Velbevo velbevo = start(server, new ArrayList<MSException>());
        SdkTestEnv.Heard heard = new SdkTestEnv.Heard();
        velbevo.setBeaconScannerCallbacks(heard);
        BeaconRadio.add(AirBeacon.of(DATA, 1).moveTo(-70));
        SdkTestEnv.live(5000);
        // Both neighbours are within the camped beacon's bias, then both come closer at once.
        AirBeacon entrance = AirBeacon.of(DATA, 2).moveTo(-66);
        AirBeacon checkout = AirBeacon.of(DATA, 3).moveTo(-68);
        BeaconRadio.add(entrance);
        BeaconRadio.add(checkout);
        SdkTestEnv.live(5000);
        entrance.moveTo(-35);
        checkout.moveTo(-45);
        SdkTestEnv.live(5000);
        // Checkout, also closer, never camps: only the louder entrance (-35 against -45 dBm) takes
        // over.
        assertEquals(Arrays.asList("Lobby", "Entrance"), heard.camped);
    }

    @Test
    public void bluetoothTurnedOnAfterTheStartStillEndsTheVisit() throws Exception {
        server = ApiServer.start(DATA);
        final Application app = SdkTestEnv.device();
        // Bluetooth is off when initialize runs, so no scan can start at first.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        System.setProperty("velbevo.server", server.baseUrl());
        Velbevo velbevo = Velbevo.initialize(app, VelbevoSyncTest.TOKEN, 12L, (MSErrorListener) error -> { });
        velbevo.setPowerMode(PowerMode.HIGH);
        final Intent bluetooth = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Waits for a receiver of ACTION_STATE_CHANGED, so the broadcast below is not sent before
        // the SDK listens for it.
        SdkTestEnv.await(() -> BeaconsDB.isTableUpdated && !shadowOf(app).getReceiversForIntent(bluetooth).isEmpty(), 20000);
        SdkTestEnv.Heard heard = new SdkTestEnv.Heard();
        velbevo.setBeaconScannerCallbacks(heard);

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Turning the adapter on and announcing STATE_ON must start scanning, and then camping and
        // exit work as usual.
        app.sendBroadcast(bluetooth.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        AirBeacon lobby = AirBeacon.of(DATA, 1).moveTo(-60);
        BeaconRadio.add(lobby);
        SdkTestEnv.live(10000);
        assertEquals(Collections.singletonList("Lobby"), heard.camped);
        lobby.takeAway();
        SdkTestEnv.live(20000);
        assertEquals(Collections.singletonList("Lobby"), heard.exited);
    }

    /** A scanner of the app's own, with the Gaussian filter: readings, a rejected scan, Bluetooth off and on. */
    @Test
    public void aScannerKeepsItsReadingAndRecoversItsScanAndCleaner() throws Exception {
        server = ApiServer.start(DATA);
        Application app = SdkTestEnv.device();
        final List<Beacon> heard = new ArrayList<>();
        // HIGH power and the Gaussian filter. onScan replaces heard with the latest list each
        // time, so heard holds what the last scan reported.
        new VelbevoScanner(app).setPowerMode(PowerMode.HIGH).setFilterMode(FilterMode.GAUSSIAN)
                .startScan(new ScanCallbacks() {
                    public void onScan(ArrayList<Beacon> beacons) {
                        heard.clear();
                        heard.addAll(beacons);
                    }

                    public void onRegionEntry() {
                    }

                    public void onRegionExit() {
                    }

                    public void onBeaconProximity(Beacon beacon) {
                    }

                    public void onError(ScannerException e) {
                    }
                });
        // Waits for the scan, so the beacon appears at the same point of the scan's cycle in every
        // run.
        SdkTestEnv.await(SdkTestEnv::scanning, 10000);
        AirBeacon lobby = AirBeacon.of(DATA, 1).moveTo(-65);
        BeaconRadio.add(lobby);
        SdkTestEnv.live(3000);
        // Readings too spread to average keep the last mean.
        for (int i = 0; i < 30; i++) {
            // Alternates -60 and -70 dBm every 100 ms for 3 s; the reported RSSI must stay between
            // them.
            lobby.moveTo(i % 2 == 0 ? -60 : -70);
            SdkTestEnv.live(100);
        }
        assertEquals(1, heard.size());
        assertTrue(heard.get(0).getRssi() >= -70 && heard.get(0).getRssi() <= -60);

        // The system rejects the scan; it is started again.
        ScanCallback rejected = scans().get(0).scanCallback();
        // The first active scan is stopped in the shadow scanner and its callback is told
        // SCAN_FAILED_INTERNAL_ERROR; within 2 s a scan must be on again.
        BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner().stopScan(rejected);
        rejected.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        SdkTestEnv.live(2000);
        assertTrue(SdkTestEnv.scanning());

        // After Bluetooth was off, a beacon taken away still leaves the list.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // 12 s with Bluetooth off, then 3 s on: the lobby is still listed, and 12 s after it is
        // taken away the list is empty.
        SdkTestEnv.live(12000);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        SdkTestEnv.live(3000);
        assertEquals(1, heard.size());
        lobby.takeAway();
        SdkTestEnv.live(12000);
        assertEquals(0, heard.size());
    }

    /**
     * The shadow BLE scanner's active scans; tests read index 0 as the scan the SDK started.
     */
    private static List<ShadowBluetoothLeScanner.ScanParams> scans() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans();
    }
}
