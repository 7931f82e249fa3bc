package com.melrelix.beaconplus.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.melrelix.beaconplus.sdk.base.BaseBleManager;
import com.melrelix.beaconplus.sdk.enums.BluetoothState;
import com.melrelix.beaconplus.sdk.enums.Connectable;
import com.melrelix.beaconplus.sdk.enums.ConnectionStatus;
import com.melrelix.beaconplus.sdk.enums.FrameType;
import com.melrelix.beaconplus.sdk.enums.OTAState;
import com.melrelix.beaconplus.sdk.exception.MTException;
import com.melrelix.beaconplus.sdk.frames.IBeaconFrame;
import com.melrelix.beaconplus.sdk.frames.MinewFrame;
import com.melrelix.beaconplus.sdk.frames.TlmFrame;
import com.melrelix.beaconplus.sdk.frames.UrlFrame;
import com.melrelix.beaconplus.sdk.interfaces.ConnectionStatueListener;
import com.melrelix.beaconplus.sdk.interfaces.GetPasswordListener;
import com.melrelix.beaconplus.sdk.interfaces.MtDfuListener;
import com.melrelix.beaconplus.sdk.scanner.LollipopBleScanner;
import com.melrelix.beaconplus.sdk.services.DfuService;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import no.nordicsemi.android.dfu.DfuBaseService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.beacons.MinewBeacon;

@RunWith(RobolectricTestRunner.class)
public class BleLayerTest {
    private static final String MAC = "AC:23:3F:00:00:01";
    private static final String UUID = "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0";

    private Application app;
    private MTCentralManager manager;
    private MinewBeacon beacon;
    private final List<ConnectionStatus> statuses = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // the SDK keeps its managers in statics; each test starts with new ones
        for (Class<?> c : new Class<?>[]{MTCentralManager.class, BaseBleManager.class, LollipopBleScanner.class, MTOTAManager.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        ConnectService service = Robolectric.buildService(ConnectService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ConnectService.class),
                service.onBind(new Intent()));
        manager = MTCentralManager.getInstance(app);
        manager.clear();
        manager.startService();
        beacon = new MinewBeacon(MAC, "hw-key", UUID, 7, 9);
    }

    private void run(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** One round of adverts from the beacon to the registered scan callbacks. */
    private void advertise(int rounds) {
        for (int i = 0; i < rounds; i++) {
            byte[] record = beacon.scanRecord();
            if (record == null) {
                continue;
            }
            ScanResult result = new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC),
                    ScanRecord.parseFromBytes(record), beacon.rssi(), 0);
            for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
                callback.onScanResult(1, result);
            }
            run(10);
        }
    }

    private MTPeripheral scan() {
        final List<MTPeripheral> seen = new ArrayList<>();
        manager.setMTCentralManagerListener(seen::addAll);
        manager.startScan();
        advertise(6);
        run(1000);
        manager.stopScan();
        assertFalse(seen.isEmpty());
        return seen.get(0);
    }

    private MTPeripheral connect(final String password) {
        MTPeripheral peripheral = scan();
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
        run(2000);
        return peripheral;
    }

    @Test
    public void scanReportsThePeripheralWithItsParsedFrames() {
        MTPeripheral peripheral = scan();
        MTFrameHandler frames = peripheral.mMTFrameHandler;
        assertEquals(MAC, frames.getMac());
        assertEquals("Beacon", frames.getName());
        assertEquals(90, frames.getBattery());
        assertTrue(frames.isConnectable());
        List<FrameType> types = new ArrayList<>();
        for (MinewFrame frame : frames.getAdvFrames()) {
            types.add(frame.getFrameType());
            if (frame instanceof IBeaconFrame) {
                assertEquals(UUID, ((IBeaconFrame) frame).getUuid());
                assertEquals(7, ((IBeaconFrame) frame).getMajor());
                assertEquals(9, ((IBeaconFrame) frame).getMinor());
            } else if (frame instanceof UrlFrame) {
                assertEquals("https://example.com", ((UrlFrame) frame).getUrlString());
            } else if (frame instanceof TlmFrame) {
                assertEquals(3000, ((TlmFrame) frame).getBatteryVol());
                assertEquals(23.5, ((TlmFrame) frame).getTemperature(), 0.01);
            }
        }
        assertTrue(types.containsAll(java.util.Arrays.asList(FrameType.FrameiBeacon, FrameType.FrameUID,
                FrameType.FrameURL, FrameType.FrameTLM)));
    }

    @Test
    public void connectWithThePasswordReadsTheSlotsAndAWrongOneFails() {
        MTPeripheral peripheral = connect("hw-key");
        assertTrue(errors.toString(), errors.isEmpty());
        assertEquals(ConnectionStatus.COMPLETED, statuses.get(statuses.size() - 1));
        assertTrue(statuses.contains(ConnectionStatus.PASSWORDVALIDATING));
        List<MinewFrame> slots = peripheral.mMTConnectionHandler.allFrames;
        assertEquals(5, slots.size());
        assertEquals(FrameType.FrameiBeacon, slots.get(0).getFrameType());
        assertEquals(FrameType.FrameUID, slots.get(1).getFrameType());
        assertEquals("https://example.com", ((UrlFrame) slots.get(2)).getUrlString());
        assertEquals(1000, slots.get(3).getAdvInterval());
        assertEquals(FrameType.FrameDeviceInfo, slots.get(4).getFrameType());
        assertEquals(5, peripheral.mMTConnectionHandler.triggers.size());

        manager.disconnect(peripheral);
        run(500);
        statuses.clear();
        connect("wrong");
        assertFalse(statuses.contains(ConnectionStatus.COMPLETED));
        assertEquals(1, errors.size());
    }

    @Test
    public void operationsOnAConnectedBeaconReachIt() {
        MTPeripheral peripheral = connect("hw-key");
        MTConnectionHandler handler = peripheral.mMTConnectionHandler;

        IBeaconFrame frame = (IBeaconFrame) handler.allFrames.get(0);
        frame.setMajor(4242);
        frame.setRadiotxPower(4);
        frame.setAdvInterval(500);
        handler.writeSlotFrame(frame, 0, (ok, e) -> results.add("write " + ok));
        handler.updateConnectable(Connectable.CONNECTABLE_NO, (ok, e) -> results.add("connectable " + ok));
        handler.modifyPassword("new-key", (ok, e) -> results.add("password " + ok));
        run(2000);
        assertEquals(4, beacon.radioTxPower(0));
        assertEquals(500, beacon.advInterval(0));
        assertFalse(beacon.isConnectable());
        assertEquals("new-key", beacon.password());

        handler.resetFactorySetting((ok, e) -> results.add("reset " + ok));
        run(2000);
        assertEquals(0, beacon.radioTxPower(0));
        assertTrue(beacon.isConnectable());
        manager.clear();
        boolean advertised = false;
        for (MinewFrame f : scan().mMTFrameHandler.getAdvFrames()) {
            advertised |= f instanceof IBeaconFrame && ((IBeaconFrame) f).getMajor() == 7;
        }
        assertTrue(advertised);

        handler.powerOff((ok, e) -> results.add("power off " + ok));
        run(2000);
        assertFalse(beacon.isOn());
        assertEquals(java.util.Arrays.asList("write true", "connectable true", "password true", "reset true",
                "power off true"), results);
    }

    @Test
    public void otaStartsDfuWithTheFirmwareFile() {
        MTPeripheral peripheral = connect("hw-key");
        final List<OTAState> states = new ArrayList<>();
        Uri firmware = Uri.parse("file:///sdcard/firmware.zip");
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
        assertTrue(beacon.inDfuMode());
        advertise(1);
        Intent started = null;
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            if (DfuService.class.getName().equals(intent.getComponent().getClassName())) {
                started = intent;
            }
        }
        assertNotNull(started);
        assertEquals(firmware, started.getParcelableExtra(DfuBaseService.EXTRA_FILE_URI));
        assertEquals(OTAState.OTAStateEnablingDfuMode, states.get(0));
        assertTrue(errors.isEmpty());
    }

    @Test
    public void bluetoothOnAndOffReachTheListener() {
        final List<BluetoothState> states = new ArrayList<>();
        manager.setBluetoothChangedListener(states::add);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        run(10);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        run(10);
        assertEquals(java.util.Arrays.asList(BluetoothState.BluetoothStatePowerOff, BluetoothState.BluetoothStatePowerOn), states);
    }
}
