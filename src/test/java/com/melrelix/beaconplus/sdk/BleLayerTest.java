/*
 * Robolectric tests drive the BLE layer through MTCentralManager, its connection handler and
 * MTOTAManager, and the app level through BeaconConnection, all against the MinewBeacon that
 * BeaconRadio broadcasts. setUp clears the manager and leaves this one beacon on the radio, so
 * every scan finds it alone. Main-looper time moves only when a helper idles the looper: run
 * advances the clock, advertise and scan also broadcast, connect scans and then runs the password
 * handshake, and await repeats until a condition holds. Callbacks append to the statuses, errors
 * and results lists, and the tests compare those lists in order.
 */
package com.melrelix.beaconplus.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;


import com.melrelix.beaconplus.sdk.enums.BluetoothState;
import com.melrelix.beaconplus.sdk.enums.Connectable;
import com.melrelix.beaconplus.sdk.enums.ConnectionStatus;
import com.melrelix.beaconplus.sdk.enums.FrameType;
import com.melrelix.beaconplus.sdk.enums.OTAState;
import com.melrelix.beaconplus.sdk.enums.TriggerType;
import com.melrelix.beaconplus.sdk.enums.Version;
import com.melrelix.beaconplus.sdk.gatt.GattUuids;
import com.melrelix.beaconplus.sdk.exception.MTException;
import com.melrelix.beaconplus.sdk.frames.IBeaconFrame;
import com.melrelix.beaconplus.sdk.frames.MinewFrame;
import com.melrelix.beaconplus.sdk.frames.TlmFrame;
import com.melrelix.beaconplus.sdk.frames.UidFrame;
import com.melrelix.beaconplus.sdk.frames.UrlFrame;
import com.melrelix.beaconplus.sdk.interfaces.ConnectionStatueListener;
import com.melrelix.beaconplus.sdk.interfaces.GetPasswordListener;
import com.melrelix.beaconplus.sdk.interfaces.MtDfuListener;
import com.melrelix.beaconplus.sdk.interfaces.ReadHistoricalDataListener;
import com.melrelix.beaconplus.sdk.model.SensorModel;
import com.melrelix.beaconplus.sdk.model.Trigger;
import com.melrelix.beaconplus.sdk.services.DfuService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import no.nordicsemi.android.dfu.DfuBaseService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.zensadex.velbevo.BeaconConnection;
import com.zensadex.velbevo.SdkTestEnv;
import com.zensadex.velbevo.core.MSException;
import com.zensadex.velbevo.interfaces.BeaconConnectionListener;
import com.zensadex.velbevo.models.MBeacon;
import com.zensadex.velbevo.models.MSBeacon;
import com.zensadex.velbevo.utils.MSSharedPreference;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.After;

import stubs.beacons.BeaconRadio;
import stubs.beacons.MinewBeacon;
import stubs.server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class BleLayerTest {
    // beacon 1 of stubs/server/data.json
    private static final String MAC = "AC:23:3F:A0:00:01";
    /**
     * Upper-case form, matching what getUuid reports for the beacon's iBeacon frame and what lobby
     * parses for the app-side beacon.
     */
    private static final String UUID = "F94DBB23-2266-7822-3782-57BEAC0952AC";
    /**
     * The password the beacon accepts. connect answers the PASSWORDVALIDATING step with it, and
     * another text such as "wrong" makes the connection fail.
     */
    private static final String KEY = "minew001";

    private Application app;
    private MTCentralManager manager;
    private MinewBeacon beacon;
    /**
     * Each status the connect listener reports, in arrival order. The handshake tests assert on
     * the whole sequence or on its last entry.
     */
    private final List<ConnectionStatus> statuses = new ArrayList<>();
    /**
     * Messages of MTExceptions passed to onError. They are recorded rather than thrown, so a test
     * can assert that none came.
     */
    private final List<String> errors = new ArrayList<>();
    /**
     * One line per callback, such as "write true" or "connected MINEW". Tests compare the whole
     * list in order, so the order of callbacks matters.
     */
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = SdkTestEnv.device();
        SdkTestEnv.bleLayer();
        // clear() runs first so each test starts from a cleared manager.
        manager = MTCentralManager.getInstance(app);
        manager.clear();
        // Major 100 and minor 1 are the values the frame assertions below expect.
        beacon = new MinewBeacon(MAC, KEY, UUID, 100, 1);
        // Clearing first leaves this beacon as the only one heard. That is why scan may return the
        // first result and why scannedPeris.get(0) is this beacon.
        BeaconRadio.clear();
        BeaconRadio.add(beacon);
    }

    @After
    public void tearDown() throws Exception {
        SdkTestEnv.finish();
    }

    /** Runs the main looper, clock included, until the condition holds (Volley answers on its own threads). */
    private void await(Callable<Boolean> condition) throws Exception {
        // Each round broadcasts, advances 50 ms of looper time and sleeps 5 ms of real time so
        // Volley's threads can answer. After at most 400 rounds, which is 20 s of looper time, the
        // final check fails with "timed out".
        for (int i = 0; i < 400 && !condition.call(); i++) {
            BeaconRadio.broadcast();
            run(50);
            Thread.sleep(5);
        }
        assertTrue("timed out", condition.call());
    }

    private void run(int millis) {
        // idleFor moves the main looper's clock forward and runs every task due in that span, so
        // delayed posts and timeouts fire as if the time had really passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void advertise(int rounds) {
        // One advertisement per 10 ms step, so a running scan sees the beacon several times.
        for (int i = 0; i < rounds; i++) {
            BeaconRadio.broadcast();
            run(10);
        }
    }

    private MTPeripheral scan() {
        final List<MTPeripheral> seen = new ArrayList<>();
        // The listener adds each reported batch, so seen collects every peripheral the manager
        // reports.
        manager.setMTCentralManagerListener(seen::addAll);
        manager.startScan();
        // Six advertisements, then a further second so the manager delivers its results before the
        // scan stops. The assertion fails the test if nothing was seen.
        advertise(6);
        run(1000);
        manager.stopScan();
        assertFalse(seen.isEmpty());
        return seen.get(0);
    }

    private MTPeripheral connect(final String password) {
        MTPeripheral peripheral = scan();
        // connect before the service is bound, as from the first scan result
        manager.startService();
        // The listener records each status, answers the password request with the given text and
        // stores errors instead of throwing them, so callers inspect statuses and errors
        // afterwards.
        manager.connect(peripheral, new ConnectionStatueListener() {
            @Override
            public void onUpdateConnectionStatus(ConnectionStatus status, GetPasswordListener getPasswordListener) {
                statuses.add(status);
                if (status == ConnectionStatus.PASSWORDVALIDATING) {
                    getPasswordListener.getPassword(password);
                }
            }

            @Override
            public void onError(MTException e) {
                errors.add(e.getMessage());
            }
        });
        // Two seconds of looper time lets the handshake finish. connect returns the peripheral
        // whether or not the connection succeeded.
        run(2000);
        return peripheral;
    }

    @Test
    public void scanReportsThePeripheralWithItsParsedFrames() {
        MTPeripheral peripheral = scan();
        // The frame handler holds what was parsed from the advertisements. The name, battery 90
        // and connectable flag come from the beacon's broadcast.
        MTFrameHandler frames = peripheral.mMTFrameHandler;
        assertEquals(MAC, frames.getMac());
        assertEquals("Beacon", frames.getName());
        assertEquals(90, frames.getBattery());
        assertTrue(frames.isConnectable());
        List<FrameType> types = new ArrayList<>();
        // Each frame's values are checked only if that frame is present. The containsAll below
        // then requires that iBeacon, UID, URL and TLM frames were all seen, in any order and with
        // other frames allowed.
        for (MinewFrame frame : frames.getAdvFrames()) {
            types.add(frame.getFrameType());
            if (frame instanceof IBeaconFrame) {
                assertEquals(UUID, ((IBeaconFrame) frame).getUuid());
                assertEquals(100, ((IBeaconFrame) frame).getMajor());
                assertEquals(1, ((IBeaconFrame) frame).getMinor());
            } else if (frame instanceof UrlFrame) {
                assertEquals("https://example.com", ((UrlFrame) frame).getUrlString());
            } else if (frame instanceof TlmFrame) {
                // The TLM frame must report 3000 as battery voltage and a temperature of 23.5
                // within 0.01.
                assertEquals(3000, ((TlmFrame) frame).getBatteryVol());
                assertEquals(23.5, ((TlmFrame) frame).getTemperature(), 0.01);
            }
        }
        assertTrue(types.containsAll(java.util.Arrays.asList(FrameType.FrameiBeacon, FrameType.FrameUID,
                FrameType.FrameURL, FrameType.FrameTLM)));
    }

    /**
     * Turns the app-level callbacks into result lines: "connected MINEW" on success or "connected
     * " plus the error message on failure, and "posted true" or "written true" when no error came.
     */
    private final BeaconConnectionListener appListener = new BeaconConnectionListener() {
        @Override
        public void onConnectionComplete(MSException error, BeaconType type) {
            results.add("connected " + (error == null ? type : error.getMessage()));
        }

        @Override
        public void onPostComplete(MSException error) {
            results.add("posted " + (error == null));
        }

        @Override
        public void onWriteComplete(MSException error, BeaconType type) {
            results.add("written " + (error == null));
        }
    };

    /**
     * Builds the app-side record for beacon 1. The serial is the MAC without colons, the tag list
     * is empty rather than null, and tx power -4 and interval 500 are its settings before any
     * write.
     */
    private static MBeacon lobby() {
        MSBeacon scanned = new MSBeacon(java.util.UUID.fromString(UUID), 100, 1);
        scanned.setTagIDs(new ArrayList<Integer>());
        MBeacon lobby = new MBeacon(scanned);
        lobby.setId(1);
        lobby.setSerialNumber("AC233FA00001");
        lobby.setOrganization(12);
        lobby.setName("Lobby");
        lobby.setTxPower(-4);
        lobby.setAdvertisingInterval(500);
        return lobby;
    }

    @Test
    public void minewConnectionConnectsWithTheHardwareKeyAndAWrongKeyFails() throws Exception {
        BeaconConnection.connectToBeacon(app, appListener, lobby(), KEY);
        // BeaconConnection reports through the listener later, so the test waits. The first result
        // line tells success or failure.
        await(() -> !results.isEmpty());
        assertEquals("connected MINEW", results.get(0));
        // The connection handler of the one scanned peripheral holds the slot frames and triggers
        // read during the handshake.
        MTConnectionHandler handler = MTCentralManager.scannedPeris.get(0).mMTConnectionHandler;
        List<MinewFrame> slots = handler.allFrames;
        // Five slots in order: iBeacon with major 100, UID, URL, a slot advertising every 1000 ms,
        // and device info. Five triggers are read as well.
        assertEquals(5, slots.size());
        assertEquals(100, ((IBeaconFrame) slots.get(0)).getMajor());
        assertEquals(FrameType.FrameUID, slots.get(1).getFrameType());
        assertEquals("https://example.com", ((UrlFrame) slots.get(2)).getUrlString());
        assertEquals(1000, slots.get(3).getAdvInterval());
        assertEquals(FrameType.FrameDeviceInfo, slots.get(4).getFrameType());
        assertEquals(5, handler.triggers.size());

        BeaconConnection.disconnectFromBeacon();
        run(500);
        // a second stop unbinds nothing more, and the next connect binds the service again
        manager.stopService();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        results.clear();
        // A fresh connect with the wrong key. appListener puts "connected " before the error
        // message, hence the startsWith check.
        BeaconConnection.connectToBeacon(app, appListener, lobby(), "wrong");
        await(() -> !results.isEmpty());
        assertTrue(results.get(0), results.get(0).startsWith("connected Connection failed"));
    }

    @Test
    public void minewConnectionWritesEverySlotAndPostsTheBeacon() throws Exception {
        // The API server is started from the same data file, and the velbevo.server property makes
        // VolleySingleton send API requests to it. A developer token is put in preferences under
        // developer_token before connecting.
        ApiServer server = ApiServer.start(Paths.get("stubs/server/data.json"));
        System.setProperty("velbevo.server", server.baseUrl());
        MSSharedPreference.put(app, "developer_token", "3f9a1c7e5b2d4f60a8e1c9b7d3f5a2e4c6b8d0f1");
        try {
            BeaconConnection.connectToBeacon(app, appListener, lobby(), KEY);
            // Waits only for the connect line. The write and post lines are checked after
            // writeToBeacon.
            await(() -> results.contains("connected MINEW"));
            // index 7 is 4 dBm, index 2 is 300 ms
            BeaconConnection.writeToBeacon("Lobby 2", 7, 2, 3);
            await(() -> results.contains("posted true"));
            // The exact list shows the beacon was written before it was posted, and that each step
            // reported once without error.
            assertEquals(Arrays.asList("connected MINEW", "written true", "posted true"), results);
            // Every slot, not only slot 0, must carry the new tx power and interval.
            for (int slot = 0; slot < MinewBeacon.SLOTS; slot++) {
                assertEquals(4, beacon.radioTxPower(slot));
                assertEquals(300, beacon.advInterval(slot));
            }
        } finally {
            System.clearProperty("velbevo.server");
            server.stop();
        }
        // A fresh scan after clear() reads the advertised UID frame. Its tx power of 4 shows the
        // write reached what the beacon broadcasts.
        manager.clear();
        for (MinewFrame f : scan().mMTFrameHandler.getAdvFrames()) {
            if (f instanceof UidFrame) {
                assertEquals(4, ((UidFrame) f).getTxPower());
            }
        }
    }

    @Test
    public void connectedOperationsReachTheBeacon() {
        MTPeripheral peripheral = connect(KEY);
        MTConnectionHandler handler = peripheral.mMTConnectionHandler;

        // Slot 0 is the iBeacon frame. It is edited in place and written back with writeSlotFrame.
        IBeaconFrame frame = (IBeaconFrame) handler.allFrames.get(0);
        frame.setMajor(4242);
        frame.setRadiotxPower(4);
        frame.setAdvInterval(500);
        // The three operations are issued back to back without waiting. The final list expects
        // their callbacks in issue order.
        handler.writeSlotFrame(frame, 0, (ok, e) -> results.add("write " + ok));
        handler.updateConnectable(Connectable.CONNECTABLE_NO, (ok, e) -> results.add("connectable " + ok));
        handler.modifyPassword("new-key", (ok, e) -> results.add("password " + ok));
        run(2000);
        assertEquals(4, beacon.radioTxPower(0));
        assertEquals(500, beacon.advInterval(0));
        assertFalse(beacon.isConnectable());
        assertEquals("new-key", beacon.password());

        // Factory reset puts tx power back to 0 and turns connectable on. The rescan must then
        // find an iBeacon frame with major 100 again, not 4242.
        handler.resetFactorySetting((ok, e) -> results.add("reset " + ok));
        run(2000);
        assertEquals(0, beacon.radioTxPower(0));
        assertTrue(beacon.isConnectable());
        manager.clear();
        boolean advertised = false;
        for (MinewFrame f : scan().mMTFrameHandler.getAdvFrames()) {
            advertised |= f instanceof IBeaconFrame && ((IBeaconFrame) f).getMajor() == 100;
        }
        assertTrue(advertised);

        // From here on, writes to the operation characteristic fail, so this second reset reports
        // false.
        beacon.failWrites(GattUuids.OPERATION_CHARACTERISTIC);
        handler.resetFactorySetting((ok, e) -> results.add("reset " + ok));
        run(2000);

        // Power off still reports true and turns the beacon off. The expected list fixes the order
        // of all six callbacks.
        handler.powerOff((ok, e) -> results.add("power off " + ok));
        run(2000);
        assertFalse(beacon.isOn());
        assertEquals(java.util.Arrays.asList("write true", "connectable true", "password true", "reset true",
                "reset false", "power off true"), results);
    }

    @Test
    public void triggersAndSensorHistoryAfterReconnect() {
        // One stored sample: date 1700000000, temperature 21.75 and humidity 48.5, all read back
        // below.
        beacon.record(1700000000, 21.75f, 48.5f);
        MTPeripheral peripheral = connect(KEY);
        MTConnectionHandler handler = peripheral.mMTConnectionHandler;
        // A temperature-above trigger on slot 1 with condition 30 and an 800 ms interval, checked
        // again after reconnecting.
        Trigger trigger = new Trigger();
        trigger.setCurSlot(1);
        trigger.setTriggerType(TriggerType.TEMPERATURE_ABOVE_ALARM);
        trigger.setCondition(30);
        trigger.setAdvInterval(800);
        handler.setTriggerCondition(trigger, (ok, e) -> results.add("trigger " + ok));
        final List<SensorModel> records = new ArrayList<>();
        Locale locale = Locale.getDefault();
        // a locale that writes decimals with a comma
        Locale.setDefault(Locale.GERMANY);
        // try/finally restores the previous default locale, so the German one cannot leak into
        // other tests.
        try {
            // Each record goes into records, and onNoHistoricalData adds the count, so "history 1"
            // means exactly one record came before the history ended.
            handler.readSensorHistory(new byte[]{0, 0, 0, 0}, new ReadHistoricalDataListener() {
                @Override
                public void onReceiveHistoricalData(SensorModel sensorModel) {
                    records.add(sensorModel);
                }

                @Override
                public void onNoHistoricalData() {
                    results.add("history " + records.size());
                }
            });
            run(1000);
        } finally {
            Locale.setDefault(locale);
        }
        // The values must come back exactly, with a delta of 0, despite the comma-decimal locale.
        assertEquals(Arrays.asList("trigger true", "history 1"), results);
        assertEquals(1700000000, records.get(0).getDate());
        assertEquals(21.75f, records.get(0).getTemperature(), 0);
        assertEquals(48.5f, records.get(0).getHumidity(), 0);

        // After disconnecting and reconnecting, the handler captured earlier holds triggers read
        // again from the beacon. Slot 1 still holding the trigger's type, condition and interval
        // shows the trigger was stored on the beacon.
        manager.disconnect(peripheral);
        run(500);
        manager.connect(peripheral, new ConnectionStatueListener() {
            @Override
            public void onUpdateConnectionStatus(ConnectionStatus status, GetPasswordListener getPasswordListener) {
                if (status == ConnectionStatus.PASSWORDVALIDATING) {
                    getPasswordListener.getPassword(KEY);
                }
            }

            @Override
            public void onError(MTException e) {
                errors.add(e.getMessage());
            }
        });
        run(2000);
        assertEquals(MinewBeacon.SLOTS, handler.triggers.size());
        assertEquals(TriggerType.TEMPERATURE_ABOVE_ALARM, handler.triggers.get(1).getTriggerType());
        assertEquals(30, handler.triggers.get(1).getCondition());
        assertEquals(800, handler.triggers.get(1).getAdvInterval());
    }

    @Test
    public void handshakeClassesOlderFirmwareAndReadsEveryTriggerBit() {
        // Firmware 2.1.70 must be classed as VERSION2_0_0.
        beacon.firmware("2.1.70");
        // motion, temperature above and below, and button release in the top bit
        beacon.triggerMask(0x87);
        // 0x87 is binary 1000 0111, which sets bits 0, 1, 2 and 7. The supported list must hold
        // exactly the four matching trigger types, in that bit order.
        MTConnectionFeature feature = connect(KEY).mMTConnectionHandler.mTConnectionFeature;
        assertEquals(ConnectionStatus.COMPLETED, statuses.get(statuses.size() - 1));
        assertEquals(Version.VERSION2_0_0, feature.getVersion());
        assertEquals(Arrays.asList(TriggerType.MOTION_DETECT, TriggerType.TEMPERATURE_ABOVE_ALARM,
                TriggerType.TEMPERATURE_BELOW_ALARM, TriggerType.BTN_RELEASE_EVT), feature.supportTriggers);
    }

    @Test
    public void handshakeEndsForItsOwnCallerAndLeavesNoTimeout() {
        final MTPeripheral peripheral = scan();
        // Unlike connect, this starts the service and gives it 10 ms of looper time before
        // connecting.
        manager.startService();
        run(10);
        // Records statuses and answers the password. On READINGFRAMES it posts a disconnect to the
        // main looper, so the disconnect runs after this callback has returned.
        ConnectionStatueListener listener = new ConnectionStatueListener() {
            @Override
            public void onUpdateConnectionStatus(ConnectionStatus status, GetPasswordListener getPasswordListener) {
                statuses.add(status);
                if (status == ConnectionStatus.PASSWORDVALIDATING) {
                    getPasswordListener.getPassword(KEY);
                } else if (status == ConnectionStatus.READINGFRAMES) {
                    // cancelled while the slots are read
                    new Handler(Looper.getMainLooper()).post(() -> manager.disconnect(peripheral));
                }
            }

            @Override
            public void onError(MTException e) {
                errors.add(e.getMessage());
            }
        };
        // The first connect. After 50 ms a second connect for the same peripheral arrives while
        // this one is still in progress.
        manager.connect(peripheral, listener);
        run(50);
        // dropped, as the first is still connecting
        manager.connect(peripheral, new ConnectionStatueListener() {
            @Override
            public void onUpdateConnectionStatus(ConnectionStatus status, GetPasswordListener getPasswordListener) {
                results.add("second " + status);
            }

            @Override
            public void onError(MTException e) {
                results.add("second " + e.getMessage());
            }
        });
        // 15 s of looper time lets any pending handshake timeout fire. The checks then show that
        // the second listener heard nothing, the first ended at DISCONNECTED and no timeout error
        // came.
        run(15000);
        assertTrue(results.toString(), results.isEmpty());
        assertEquals(ConnectionStatus.DISCONNECTED, statuses.get(statuses.size() - 1));
        assertTrue(errors.toString(), errors.isEmpty());

        statuses.clear();
        // With service discovery failing, the handshake goes CONNECTING, CONNECTED, CONNECTFAILED,
        // DISCONNECTED and never reaches password validation.
        beacon.failDiscovery();
        manager.connect(peripheral, listener);
        run(1000);
        assertEquals(Arrays.asList(ConnectionStatus.CONNECTING, ConnectionStatus.CONNECTED,
                ConnectionStatus.CONNECTFAILED, ConnectionStatus.DISCONNECTED), statuses);
    }

    @Test
    public void otaStartsDfuWithTheFirmwareFile() {
        MTPeripheral peripheral = connect(KEY);
        final List<OTAState> states = new ArrayList<>();
        Uri firmware = Uri.parse("file:///sdcard/firmware.zip");
        // Starts OTA with the connected handler and a file URI. The listener keeps states and
        // errors and ignores progress.
        MTOTAManager.getInstance().startOTA(app, peripheral.mMTConnectionHandler, firmware, new MtDfuListener() {
            @Override
            public void onOTAStateChanged(OTAState state) {
                states.add(state);
            }

            @Override
            public void onError(MTException e) {
                errors.add(e.getMessage());
            }

            @Override
            public void onProgressChanged(int percent) {
            }
        });
        run(1000);
        // After a second the beacon must be in DFU mode, and one advertisement follows.
        assertTrue(beacon.inDfuMode());
        advertise(1);
        Intent started = null;
        // The last started service intent that targets DfuService is kept, and it must carry the
        // firmware URI as EXTRA_FILE_URI.
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            if (DfuService.class.getName().equals(intent.getComponent().getClassName())) {
                started = intent;
            }
        }
        assertNotNull(started);
        assertEquals(firmware, started.getParcelableExtra(DfuBaseService.EXTRA_FILE_URI));
        // The first OTA state reported must be enabling DFU mode.
        assertEquals(OTAState.OTAStateEnablingDfuMode, states.get(0));
        assertTrue(errors.isEmpty());
    }

    @Test
    public void bluetoothOnAndOffReachTheListener() {
        final List<BluetoothState> states = new ArrayList<>();
        manager.setBluetoothChangedListener(states::add);
        // Each change is set on the adapter shadow before its state-changed broadcast is sent, and
        // the listener must report power off, then power on, in that order.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        run(10);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        run(10);
        assertEquals(java.util.Arrays.asList(BluetoothState.BluetoothStatePowerOff, BluetoothState.BluetoothStatePowerOn), states);
    }
}
