/*
 * Drives a BLE connection to one peripheral at a time through the shared BaseBleManager singleton,
 * turning GATT callbacks into a staged handshake whose progress and errors go to a
 * ConnectionStatueListener. The peripheral's mMTConnectionHandler receives everything the
 * handshake learns: system info strings, device key, gatt, connection state, feature, parsed slot
 * frames and triggers. Device validation is encrypted with the static Commands.authKey, which is
 * chosen from the firmware string. Later commands to the control characteristic are encrypted with
 * the handler's token, and the decrypted notifications are dispatched by their third byte. All
 * callbacks share connectState, peripheral, bonded, connectable, firmwareVersion and the slot
 * buffers, so each one checks connectState before it advances a stage.
 */
package com.melrelix.beaconplus.sdk;

import android.app.Service;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.melrelix.beaconplus.sdk.Utils.AESTools;
import com.melrelix.beaconplus.sdk.Utils.FrameUtils;
import com.melrelix.beaconplus.sdk.Utils.LogUtils;
import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.gatt.Commands;
import com.melrelix.beaconplus.sdk.gatt.GattUuids;
import com.melrelix.beaconplus.sdk.base.BaseBleManager;
import com.melrelix.beaconplus.sdk.base.BleGattCallback;
import com.melrelix.beaconplus.sdk.enums.ConnectState;
import com.melrelix.beaconplus.sdk.enums.Connectable;
import com.melrelix.beaconplus.sdk.enums.ConnectionStatus;
import com.melrelix.beaconplus.sdk.enums.FrameType;
import com.melrelix.beaconplus.sdk.enums.TriggerType;
import com.melrelix.beaconplus.sdk.enums.Version;
import com.melrelix.beaconplus.sdk.exception.MTException;
import com.melrelix.beaconplus.sdk.frames.AccFrame;
import com.melrelix.beaconplus.sdk.frames.DeviceInfoFrame;
import com.melrelix.beaconplus.sdk.frames.HTFrame;
import com.melrelix.beaconplus.sdk.frames.IBeaconFrame;
import com.melrelix.beaconplus.sdk.frames.LightFrame;
import com.melrelix.beaconplus.sdk.frames.MinewFrame;
import com.melrelix.beaconplus.sdk.frames.TlmFrame;
import com.melrelix.beaconplus.sdk.frames.UidFrame;
import com.melrelix.beaconplus.sdk.frames.UrlFrame;
import com.melrelix.beaconplus.sdk.interfaces.ConnectionStatueListener;
import com.melrelix.beaconplus.sdk.interfaces.GetPasswordListener;
import com.melrelix.beaconplus.sdk.interfaces.MTCOperationCallback;
import com.melrelix.beaconplus.sdk.interfaces.MtConnectionHandlerListener;
import com.melrelix.beaconplus.sdk.interfaces.WriteOTAListener;
import com.melrelix.beaconplus.sdk.model.Trigger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Bound service that runs one connection handshake at a time, in this order: connect, discover
 * services, read system info, validate the device, ask for a password if bonded, sync time, read
 * connectable, read feature, read slot frames, then read triggers. Each stage posts its own
 * timeout task and removes it when the stage's reply arrives or the connection ends. All stage
 * progress runs on the handler thread.
 */
public class ConnectService extends Service {

    /**
     * The connection target, which connect() replaces. The timeout tasks, writeEncrypted and the
     * callbacks read this field when they run, so they act on the peripheral passed to the most
     * recent accepted connect, not the one current when they were posted.
     */
    private MTPeripheral peripheral =new MTPeripheral();
    /**
     * Set by initBle from onCreate. connect, the timeout tasks and the callbacks call it without a
     * null check, so it must be set before any of them run.
     */
    private BaseBleManager bleManager;//ble连接工具
    /**
     * Taken from bit 0x10 of the validation reply's flag byte. It decides whether the password
     * stage runs and is copied into the feature. It is written only when the byte before the flags
     * is zero; otherwise it keeps the value from an earlier connection.
     */
    private boolean bonded;
    /**
     * True when the connectable reply has at least one zero entry; copied into the feature as
     * CONNECTABLE_YES or CONNECTABLE_NO.
     */
    private boolean connectable;
    private MTCentralManager centralManager;

    /**
     * Created with no looper argument, so it is tied to the looper of the thread that creates the
     * service, which for an Android service is the main thread. connect, the posted callback work
     * and every timeout task run there.
     */
    public Handler handler = new Handler();

    /**
     * Current handshake stage, one of the state values below, with 0 meaning idle; cancelConnect
     * resets it to 0. Callbacks compare it before advancing, so replies that arrive outside the
     * handshake or after it has moved on do not restart a stage.
     */
    private int connectState = 0;
    /**
     * The numbers rise as the handshake progresses, and onConnectionStateChange relies on that
     * order: a connected event is accepted only while the value is at most stateConnecting, which
     * also admits idle (0), failed (-1) and disconnected (-2).
     */
    private int stateConnecting = 1;
    private int stateConnected = 2;
    private int stateReadingInfo = 3;
    private int stateDeviceValidating = 4;
    private int statePasswordValidating = 5;
    private int stateSyncingTime = 6;
    private int stateReadingConnectable = 7;
    private int stateReadingFeature = 8;
    private int stateReadingFrames = 9;
    private int stateReadingTriggers =10;
    private int stateCompleted =11;
    private int stateFailed =-1;
    private int stateDisconnected=-2;

    private HashMap<String, MTPeripheral> peripheralMap = new HashMap<>();

    private HashMap<String,Integer> connectStates = new HashMap<>();

    /**
     * Derived from the firmware revision string and kept across connections. It picks the auth
     * key, whether a password stage is possible, whether triggers are read and how much of a
     * trigger reply is parsed; UNDEFIND makes validation fail.
     */
    private Version firmwareVersion =Version.UNDEFIND;

    private ConnectionStatueListener connectionListener;
    /**
     * Slot index read back from the last successful write to the active-slot characteristic. Slot
     * reads that arrive while it is null or out of range are dropped.
     */
    private Integer currentSlot;
    /**
     * Raw per-slot reads indexed [slot][field]: field 0 radio tx power, 1 advertised tx power, 2
     * advertising interval, 3 slot data. Allocated by readSlotData.
     */
    private byte[][][] slotData;
    /**
     * Slot count taken from the feature, refreshed on every slot-data read and used as the bound
     * when frames are built.
     */
    private int slotCount;

    /**
     * Stage timeouts in milliseconds: 15 s to connect, and 5 to 20 s for each later stage.
     */
    private static int connectTimeout = 1000*15;
    private static int readInfoTimeout = 1000*5;
    private static int validateTimeout = 1000*10;
    private static int passwordTimeout = 1000*20;
    private static int syncTimeTimeout = 1000*5;
    private static int connectableTimeout = 1000*5;
    private static int featureTimeout = 1000*5;
    private static int framesTimeout = 1000*10;
    private static int triggersTimeout = 1000*5;


    /**
     * Each timeout task reports error 600001 with its stage name and disconnects the current
     * peripheral's MAC. None of them changes connectState itself.
     */
    private Runnable connectTimeoutTask =new Runnable() {
        @Override
        public void run() {
            if (connectionListener != null) {
                connectionListener.onError(new MTException(600001L,"Connecting Timeout"));
            }
            bleManager.disconnect(peripheral.mMTFrameHandler.getMac());
        }
    };

    /**
     * Removed only when the manufacturer string is read, not when the other system info reads
     * return.
     */
    private Runnable readInfoTimeoutTask =new Runnable() {
        @Override
        public void run() {
            if (connectionListener != null) {
                connectionListener.onError(new MTException(600001L,"ReadingInfo Timeout"));
            }
            bleManager.disconnect(peripheral.mMTFrameHandler.getMac());
        }
    };

    /**
     * Posted when the firmware revision arrives and removed by the first successful control write
     * while validating.
     */
    private Runnable validateTimeoutTask =new Runnable() {
        @Override
        public void run() {
            if (connectionListener != null) {
                connectionListener.onError(new MTException(600001L,"DeviceValidate Timeout"));
            }
            bleManager.disconnect(peripheral.mMTFrameHandler.getMac());
        }
    };

    /**
     * Removed by the sync-time reply, code 0x0a.
     */
    private Runnable syncTimeTimeoutTask =new Runnable() {
        @Override
        public void run() {
            if (connectionListener != null) {
                connectionListener.onError(new MTException(600001L,"Synchronize Time Timeout"));
            }
            bleManager.disconnect(peripheral.mMTFrameHandler.getMac());
        }
    };

    /**
     * Removed by the connectable reply, code 0x16.
     */
    private Runnable connectableTimeoutTask =new Runnable() {
        @Override
        public void run() {
            if (connectionListener != null) {
                connectionListener.onError(new MTException(600001L,"ReadConnectable Timeout"));
            }
            bleManager.disconnect(peripheral.mMTFrameHandler.getMac());
        }
    };

    /**
     * Removed when the read of the feature characteristic returns.
     */
    private Runnable featureTimeoutTask =new Runnable() {
        @Override
        public void run() {
            if (connectionListener != null) {
                connectionListener.onError(new MTException(600001L,"ReadFeature Timeout"));
            }
            bleManager.disconnect(peripheral.mMTFrameHandler.getMac());

        }
    };

    /**
     * Removed only after the last slot's slot data is read, so it bounds the whole slot read loop.
     */
    private Runnable framesTimeoutTask =new Runnable() {
        @Override
        public void run() {
            if (connectionListener != null) {
                connectionListener.onError(new MTException(600001L,"Read Frames Timeout"));
            }
            bleManager.disconnect(peripheral.mMTFrameHandler.getMac());

        }
    };

    /**
     * Removed by the first trigger reply, so it bounds only the wait for the first slot.
     */
    private Runnable triggersTimeoutTask =new Runnable() {
        @Override
        public void run() {
            if (connectionListener != null) {
                connectionListener.onError(new MTException(600001L,"Read Triggers Timeout"));
            }
            bleManager.disconnect(peripheral.mMTFrameHandler.getMac());
        }
    };

    /**
     * Runs 20 s after the password stage starts if no code 19 reply arrives. With no listener set
     * the prompt is never shown, so this task is what ends the connection.
     */
    private Runnable passwordTimeoutTask =new Runnable() {
        @Override
        public void run() {
            if (connectionListener != null) {
                connectionListener.onError(new MTException(600001L,"Password Validate Timeout"));
            }
            bleManager.disconnect(peripheral.mMTFrameHandler.getMac());
        }
    };


    /**
     * Registered on the shared manager in initBle. onServicesDiscovered and
     * onConnectionStateChange repost their work to handler, while the characteristic callbacks act
     * directly on the thread that delivers them.
     */
    private BleGattCallback gattCallback =new BleGattCallback() {

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            // gatt and status are final captures, so the posted work uses the values of this
            // discovery event.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (status==BluetoothGatt.GATT_SUCCESS){
                        List<BluetoothGattService> gattServices = gatt.getServices();
                        if (gattServices==null){
                            onConnectFailed(gatt.getDevice().getAddress());
                            bleManager.disconnect(gatt.getDevice().getAddress());
                        }else {
                            // Each service matching either UUID adds one, and the count must be
                            // exactly 2. A device missing either service, or listing one of them
                            // twice, therefore fails.
                            int foundCount = 0;
                            for (BluetoothGattService service : gattServices) {
                                if (service.getUuid().equals(Commands.SYSTEM_INFO_SERVICE)) {
                                    foundCount = foundCount + 1;
                                }
                                if (service.getUuid().equals(Commands.CONTROL_SERVICE)) {
                                    foundCount = foundCount + 1;
                                }
                            }
                            if (foundCount != 2) {
                                onConnectFailed(gatt.getDevice().getAddress());
                                bleManager.disconnect(gatt.getDevice().getAddress());
                            } else {

                                // getService cannot return null here because the count found the
                                // control service, but the characteristic itself can still be
                                // missing, which the next check handles.
                                BluetoothGattCharacteristic characteristic = gatt.getService(Commands.CONTROL_SERVICE).getCharacteristic(Commands.CONTROL_CHARACTERISTIC);

                                if (characteristic==null){
                                    onConnectFailed(gatt.getDevice().getAddress());
                                    bleManager.disconnect(gatt.getDevice().getAddress());
                                    return;
                                }

                                // Enables local delivery of control notifications. The descriptor
                                // write that follows turns them on at the peripheral; without
                                // both, the encrypted replies that drive the later stages never
                                // reach onCharacteristicChanged.
                                gatt.setCharacteristicNotification(characteristic, true);

                                final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(Commands.CLIENT_CONFIG_DESCRIPTOR);
                                if (descriptor != null) {
                                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                    bleManager.writeDescriptor(gatt.getDevice().getAddress(), Commands.CONTROL_SERVICE, Commands.CONTROL_CHARACTERISTIC, Commands.CLIENT_CONFIG_DESCRIPTOR, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                }
                                BluetoothGattService sysInfo = gatt.getService(Commands.SYSTEM_INFO_SERVICE);
                                if (sysInfo != null) {
                                    connectState = stateReadingInfo;
                                    if (connectionListener != null) {
                                        connectionListener.onUpdateConnectionStatus(ConnectionStatus.READINGINFO, null);
                                    }
                                    // Posted before the reads go out, so a peripheral that never
                                    // answers is dropped after 5 s.
                                    handler.postDelayed(readInfoTimeoutTask,readInfoTimeout);
                                    // Every characteristic of the service is read, not only known
                                    // ones. onCharacteristicRead stores the ones it recognises,
                                    // and the firmware revision reply is what moves the handshake
                                    // on to validation.
                                    for (final BluetoothGattCharacteristic infoCharacteristic : sysInfo.getCharacteristics()) {
                                        bleManager.readCharacteristic(gatt.getDevice().getAddress(), Commands.SYSTEM_INFO_SERVICE, infoCharacteristic.getUuid());
                                    }
                                } else {

                                    LogUtils.e("tag","sysInfo null");

                                }

                            }
                        }

                    } else {
                        onConnectFailed(gatt.getDevice().getAddress());
                        bleManager.disconnect(gatt.getDevice().getAddress());
                    }
                }
            });

        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {

            // Handled 200 ms later on the handler thread, using the values captured from this
            // event.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Locks on the class object, so all service instances share this lock.
                    synchronized (ConnectService.class) {

                        // Any state event, success or failure, ends the connect timeout.
                        handler.removeCallbacks(connectTimeoutTask);
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            if (newState == BluetoothGatt.STATE_CONNECTED) {
                                LogUtils.e("STATE_CONNECTED");

                                // A repeated connected event is ignored once connectState has
                                // moved past stateConnecting, so discovery starts once per
                                // accepted connect.
                                if (connectState <= stateConnecting) {
                                    connectState = stateConnected;
                                    if (connectionListener != null) {
                                        connectionListener.onUpdateConnectionStatus(ConnectionStatus.CONNECTED, null);
                                    }
                                    // Service discovery is requested only here;
                                    // onServicesDiscovered continues the handshake.
                                    gatt.discoverServices();

                                }

                            } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {

                                LogUtils.e("STATE_DISCONNECTED");

                                onDisconnected(gatt.getDevice().getAddress());
                                Tools.refreshDeviceCache(gatt);

                            }

                        } else {
                            LogUtils.e("STATE_CONNECTFAILED");

                            // A non-success status counts as a failed connection whatever newState
                            // says, and the link is torn down.
                            onConnectFailed(gatt.getDevice().getAddress());
                            bleManager.disconnect(gatt.getDevice().getAddress());

                        }
                    }
                }
            },200);

        }

        @Override
        public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            LogUtils.e("tag","CharacteristicRead");

            // The raw value is logged only when non-empty. The control branch below passes it to
            // decryption either way.
            byte[] bytes = characteristic.getValue();
            if (bytes != null && bytes.length > 0) {
                LogUtils.e(characteristic.getUuid().toString(), Tools.bytesToHexString(bytes));
            }

            // The control characteristic is read once, as the validation step started from the
            // firmware branch. Its value is decrypted with Commands.authKey, which that branch has
            // just chosen.
            if (characteristic.getUuid().equals(Commands.CONTROL_CHARACTERISTIC)) {

                try {
                    byte[] decrypted = AESTools.decrypt(Commands.authKey, bytes);

                    // The plaintext must hold the 6-byte MAC and the 8-byte device key. Bytes 14
                    // and 15 are read further down, and an index past the end throws into the
                    // catch, which also fails the connection.
                    if (decrypted.length < 6 + 8) {

                        onConnectFailed(gatt.getDevice().getAddress());
                        bleManager.disconnect(gatt.getDevice().getAddress());

                    } else {

                        // Bytes 6 to 13 are the device key kept by the connection handler.
                        byte[] key = Arrays.copyOfRange(decrypted, 6, 6 + 8);
                        final String decryptedHex = Tools.bytesToHexString(decrypted);

                        // Both sides become 12 lowercase hex digits: the device address without
                        // colons, and the first 6 plaintext bytes as hex. A reply that does not
                        // match this device fails the connection.
                        String deviceMac = gatt.getDevice().getAddress().toLowerCase().replaceAll(":", "");

                        if (deviceMac.equals(decryptedHex.substring(0, 12).toLowerCase())) {

                            peripheral.mMTConnectionHandler.setDeviceKey(key);

                            // Byte 14 must be zero for the flag byte to count, and bit 0x10 of
                            // byte 15 marks the device as bonded. For example, a flag byte of 0x12
                            // sets bonded and 0x02 clears it.
                            if (decrypted[6 + 8] == 0) {
                                int flags = decrypted[6+9];
                                if ((flags & 0x10) != 0) {
                                    bonded = true;
                                } else {
                                    bonded = false;
                                }
                            }


                            if (connectionListener != null) {
                                connectionListener.onUpdateConnectionStatus(ConnectionStatus.DEVICEVALIDATING, null);
                            }

                            // Starts the validation write. Its success callback in
                            // onCharacteristicWrite picks the next stage.
                            sendDeviceValidate(gatt);

                        } else {
                            onConnectFailed(gatt.getDevice().getAddress());
                            bleManager.disconnect(gatt.getDevice().getAddress());
                        }


                    }
                } catch (Exception e) {
                    // Decryption errors and short plaintexts both end here as a failed connection.
                    e.printStackTrace();
                    onConnectFailed(gatt.getDevice().getAddress());
                    bleManager.disconnect(gatt.getDevice().getAddress());
                }


            } else if (characteristic.getUuid().equals(Commands.MANUFACTURER_CHARACTERISTIC)) {

                // Only this reply ends the reading-info timeout.
                handler.removeCallbacks(readInfoTimeoutTask);
                peripheral.mMTConnectionHandler.systeminfos.put(Commands.KEY_MANUFACTURER, characteristic.getStringValue(0));

            } else if (characteristic.getUuid().equals(Commands.MODEL_CHARACTERISTIC)) {

                peripheral.mMTConnectionHandler.systeminfos.put(Commands.KEY_MODEL, characteristic.getStringValue(0));

            } else if (characteristic.getUuid().equals(Commands.SERIAL_CHARACTERISTIC)) {

                String data = characteristic.getStringValue(0);

                // Stores the serial without its last character.
                peripheral.mMTConnectionHandler.systeminfos.put(Commands.KEY_SERIAL, data.substring(0, data.length() - 1));

            } else if (characteristic.getUuid().equals(Commands.HARDWARE_CHARACTERISTIC)) {

                peripheral.mMTConnectionHandler.systeminfos.put(Commands.KEY_HARDWARE, characteristic.getStringValue(0));

            } else if (characteristic.getUuid().equals(Commands.FIRMWARE_CHARACTERISTIC)) {

                // The full firmware string is stored, but only its first x.y.z group is parsed.
                String data = characteristic.getStringValue(0);
                peripheral.mMTConnectionHandler.systeminfos.put(Commands.KEY_FIRMWARE, data);

                // Versions compare from the first component on. "0.8.9" and "0.9.7" map to
                // VERSIONBASE, "0.9.8" to VERSION0_9_8, "0.9.10" and "1.3.0" to VERSION0_9_9,
                // "2.1.70" and "2.2.59" to VERSION2_0_0, and "2.2.60" or "3.0.0" to VERSION2_2_60.
                Pattern pattern = Pattern.compile("[0-9]+\\.[0-9]+\\.[0-9]+");
                // find() takes the first digits.digits.digits run anywhere in the string, so
                // "V2.2.60-b" yields 2.2.60.
                Matcher matcher = pattern.matcher(data);
                if (matcher.find()) {
                    String group = matcher.group(0);
                    LogUtils.e("data", group);

                    String[] splitString = group.split("\\.");

                    // Commands.authKey is a shared static value. The key set in these branches is
                    // used by the control read below and by sendDeviceValidate, so the firmware
                    // reply must arrive before validation starts.
                    if (Integer.parseInt(splitString[0]) == 0 && (Integer.parseInt(splitString[1]) < 9 || Integer.parseInt(splitString[1]) == 9 && Integer.parseInt(splitString[2]) <= 7)) {

                        firmwareVersion = Version.VERSIONBASE;
                        Commands.authKey = Commands.AUTH_KEY_BASE;

                    } else if (Integer.parseInt(splitString[0]) == 0 && Integer.parseInt(splitString[1]) == 9 && Integer.parseInt(splitString[2]) == 8) {

                        firmwareVersion = Version.VERSION0_9_8;
                        Commands.authKey = Commands.AUTH_KEY_NEW;

                    } else if (Integer.parseInt(splitString[0]) < 2) {

                        firmwareVersion =Version.VERSION0_9_9;
                        Commands.authKey = Commands.AUTH_KEY_NEW;

                    } else if (Integer.parseInt(splitString[0]) == 2 && (Integer.parseInt(splitString[1]) < 2 || Integer.parseInt(splitString[1]) == 2 && Integer.parseInt(splitString[2]) < 60)) {

                        firmwareVersion = Version.VERSION2_0_0;
                        Commands.authKey = Commands.AUTH_KEY_NEW;

                    } else{

                        firmwareVersion =Version.VERSION2_2_60;
                        Commands.authKey =Commands.AUTH_KEY_NEW;
                    }

                } else {
                    // Without a parseable version, the oldest scheme and its key are assumed.
                    firmwareVersion = Version.VERSIONBASE;
                    Commands.authKey = Commands.AUTH_KEY_BASE;
                }


                // The validation timeout starts here, while the reading-info timeout may still be
                // pending if the manufacturer string has not arrived yet.
                handler.postDelayed(validateTimeoutTask,validateTimeout);

                // The state change and the control read are posted, so they run on the handler
                // thread after this callback returns.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        connectState = stateDeviceValidating;
                        bleManager.readCharacteristic(gatt.getDevice().getAddress(), Commands.CONTROL_SERVICE, Commands.CONTROL_CHARACTERISTIC);
                    }
                });

            } else if (characteristic.getUuid().equals(Commands.SOFTWARE_CHARACTERISTIC)) {
                peripheral.mMTConnectionHandler.systeminfos.put(Commands.KEY_SOFTWARE, characteristic.getStringValue(0));
            } else if (characteristic.getUuid().equals(GattUuids.FEATURE_CHARACTERISTIC)) {

                // This read is the reply that ends the feature stage.
                handler.removeCallbacks(featureTimeoutTask);

                // Built fresh for each connection from the values gathered so far, then filled
                // from the raw characteristic value by updateValue.
                MTConnectionFeature feature =new MTConnectionFeature();
                feature.setBonded(bonded);
                feature.setConnectable(connectable?Connectable.CONNECTABLE_YES:Connectable.CONNECTABLE_NO);
                feature.setVersion(firmwareVersion);
                feature.updateValue(characteristic.getValue());

                peripheral.mMTConnectionHandler.mTConnectionFeature = feature;
                // Sends code 28; its reply, handled in onCharacteristicChanged, adds the supported
                // trigger types to this feature. The slot reads start at once without waiting, so
                // the trigger check after the last slot sees whatever types have arrived by then.
                requestFeature();
                if (connectionListener!=null){
                    connectionListener.onUpdateConnectionStatus(ConnectionStatus.READINGFRAMES,null);
                }
                connectState =stateReadingFrames;
                handler.postDelayed(framesTimeoutTask,framesTimeout);
                // Issues the per-slot write and reads. The results come back through the slot
                // branches below.
                readSlotData(gatt);
            } else if (characteristic.getUuid().equals(GattUuids.RADIO_TX_POWER_CHARACTERISTIC)){
                // The three slot fields are stored under the slot confirmed by the last
                // active-slot write.
                if (isSlotIndexValid(currentSlot)) {
                    slotData[currentSlot][0] =characteristic.getValue();
                }
            } else if (characteristic.getUuid().equals(GattUuids.ADVERTISED_TX_POWER_CHARACTERISTIC)){
                if (isSlotIndexValid(currentSlot)) {
                    slotData[currentSlot][1] =characteristic.getValue();
                }
            } else if (characteristic.getUuid().equals(GattUuids.ADV_INTERVAL_CHARACTERISTIC)){
                if (isSlotIndexValid(currentSlot)) {
                    slotData[currentSlot][2] =characteristic.getValue();
                }
            }else if (characteristic.getUuid().equals(GattUuids.ADV_SLOT_DATA_CHARACTERISTIC)){
                // A slot-data read with no valid current slot is ignored and does not finish the
                // frame stage.
                if (!isSlotIndexValid(currentSlot)) {
                    return;
                }
                slotData[currentSlot][3] =characteristic.getValue();
                // Slot data is the last of the four reads for each slot, so it is the read that
                // can complete the stage.
                slotCount = peripheral.mMTConnectionHandler.mTConnectionFeature.getSlotAtitude();

                // Frames are built only when the last slot's data arrives during the frames stage;
                // with 3 slots, that is the read with currentSlot 2. Reads outside the handshake
                // update slotData without rebuilding the frames.
                if (currentSlot==slotCount-1&&connectState==stateReadingFrames){

                    handler.removeCallbacks(framesTimeoutTask);

                    ArrayList<MinewFrame> frames =new ArrayList<>();
                    // Both bounds apply because slotCount is re-read from the feature, while
                    // slotData was sized when the reads began.
                    for (int i=0;i<slotCount && i<slotData.length;i++){
                        byte[][] slotDatum = slotData[i];

                        FrameType frameType =FrameUtils.getConnectedFrameType(slotDatum[3]);

                        // A type the feature does not list as supported becomes FrameUnknown,
                        // which yields a plain MinewFrame marked FrameNone.
                        if (!peripheral.mMTConnectionHandler.mTConnectionFeature.getSupportedSlots().contains(frameType)){
                            frameType = FrameType.FrameUnknown;
                        }

                        switch (frameType){
                            case FrameiBeacon:

                                IBeaconFrame iBeaconFrame =new IBeaconFrame();
                                iBeaconFrame.setCurSlot(i);
                                iBeaconFrame.updateConnectionValue(slotDatum);

                                frames.add(iBeaconFrame);

                                break;
                            case FrameUID:

                                UidFrame uidFrame =new UidFrame();
                                uidFrame.setCurSlot(i);
                                uidFrame.updateConnectionValue(slotDatum);

                                frames.add(uidFrame);

                                break;
                            case FrameURL:

                                UrlFrame urlFrame =new UrlFrame();
                                urlFrame.setCurSlot(i);
                                urlFrame.updateConnectionValue(slotDatum);

                                frames.add(urlFrame);

                                break;
                            case FrameTLM:

                                TlmFrame tlmFrame =new TlmFrame();
                                tlmFrame.setCurSlot(i);
                                tlmFrame.updateConnectionValue(slotDatum);

                                frames.add(tlmFrame);

                                break;
                            case FrameHTSensor:
                                HTFrame htFrame =new HTFrame();
                                htFrame.setCurSlot(i);
                                htFrame.updateConnectionValue(slotDatum);

                                frames.add(htFrame);
                                break;
                            case FrameDeviceInfo:

                                DeviceInfoFrame deviceInfoFrame = new DeviceInfoFrame();
                                deviceInfoFrame.setCurSlot(i);
                                deviceInfoFrame.updateConnectionValue(slotDatum);

                                frames.add(deviceInfoFrame);

                                break;
                            case FrameAccSensor:

                                AccFrame accFrame = new AccFrame();
                                accFrame.setCurSlot(i);
                                accFrame.updateConnectionValue(slotDatum);

                                frames.add(accFrame);

                                break;
                            case FrameLightSensor:

                                LightFrame lightFrame =new LightFrame();
                                lightFrame.setCurSlot(i);
                                lightFrame.updateConnectionValue(slotDatum);

                                frames.add(lightFrame);

                                break;
                            // Unknown slots carry only their index and FrameNone, with none of the
                            // raw slot values.
                            case FrameUnknown:
                                MinewFrame minewFrame =new MinewFrame();
                                minewFrame.setCurSlot(i);
                                minewFrame.setFrameType(FrameType.FrameNone);

                                frames.add(minewFrame);

                                break;
                            default:
                                break;

                        }
                    }

                    // Replaces the handler's frame list with the list just built.
                    peripheral.mMTConnectionHandler.allFrames = frames;

                    // Triggers are read only for firmware whose Version value is at least
                    // VERSION2_0_0's, and only if the code 28 reply has added at least one
                    // supported type; otherwise the handshake completes here.
                    if (firmwareVersion.getValue()>=Version.VERSION2_0_0.getValue() && peripheral.mMTConnectionHandler.mTConnectionFeature.supportTriggers.size()>0){
                        if (connectionListener!=null){
                            connectionListener.onUpdateConnectionStatus(ConnectionStatus.READINGTRIGGERS,null);
                        }
                        connectState =stateReadingTriggers;
                        handler.postDelayed(triggersTimeoutTask,triggersTimeout);
                        // The replies refill the list, one trigger per slot.
                        peripheral.mMTConnectionHandler.triggers.clear();
                        requestTriggers();

                    }else{
                        if (connectionListener!=null){
                            connectionListener.onUpdateConnectionStatus(ConnectionStatus.COMPLETED,null);
                        }
                        // Without a trigger stage, the handshake ends here with COMPLETED.
                        connectState = stateCompleted;
                    }

                }

            }

        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            LogUtils.e("CharacteristicWrite");

            // A failed write is reported only after the handshake has completed; during the
            // handshake, failures are left to the stage timeouts.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (characteristic.getUuid().equals(Commands.CONTROL_CHARACTERISTIC)) {
                    // The first successful control write while validating is the answer to
                    // sendDeviceValidate. Later control writes, such as the password, sync time,
                    // connectable and trigger queries, fall to the else branch.
                    if (connectState == stateDeviceValidating) {
                        handler.removeCallbacks(validateTimeoutTask);

                        // The gatt is stored here, and writeEncrypted reads it from the handler,
                        // so encrypted commands can go out only from this point on.
                        peripheral.mMTConnectionHandler.setGatt(gatt);

                        // Fetched after setDeviceKey and setAppkey have both run; the password
                        // prompt below captures this value.
                        byte[] token = peripheral.mMTConnectionHandler.getToken();

                        peripheral.mMTConnectionHandler.setConnectState(ConnectState.ConnectionStateConnected);

                        // Unix time in seconds truncated to int, sent as 4 bytes by
                        // Tools.intToBytes.
                        int nowTime = (int) (System.currentTimeMillis() / 1000);

                        // UNDEFIND means no firmware reply was parsed, so the connection fails.
                        // VERSIONBASE goes straight to time sync even when the device is bonded.
                        switch (firmwareVersion) {
                            case UNDEFIND:
                                onConnectFailed(gatt.getDevice().getAddress());
                                bleManager.disconnect(gatt.getDevice().getAddress());
                                break;
                            case VERSIONMAX:
                            case VERSION0_9_8:
                            case VERSION0_9_9:
                            case VERSION2_0_0:
                            case VERSION2_2_60:
                                // A bonded device needs a password from the user before time sync.
                                if (bonded) {
                                    handler.postDelayed(passwordTimeoutTask,passwordTimeout);

                                    if (connectionListener != null) {
                                        // The state moves to password validating only when a
                                        // listener exists; without one no prompt is shown and the
                                        // password timeout later ends the connection.
                                        connectState = statePasswordValidating;
                                        connectionListener.onUpdateConnectionStatus(ConnectionStatus.PASSWORDVALIDATING, new GetPasswordListener() {
                                            @Override
                                            public void getPassword(String password) {
                                                // The trimmed password is framed as code 19 and
                                                // encrypted with the token captured above, and its
                                                // reply arrives as a code 19 notification. If
                                                // encryption throws, nothing is written and the
                                                // password timeout ends the attempt.
                                                byte[] writeData =Tools.getWriteData((byte) 19, password.trim().getBytes());

                                                try {
                                                    byte[] encrypted = AESTools.encrypt(token, writeData);
                                                    bleManager.writeCharacteristic(gatt.getDevice().getAddress(), Commands.CONTROL_SERVICE, Commands.CONTROL_CHARACTERISTIC, encrypted);
                                                } catch (Exception e) {

                                                }
                                            }
                                        });
                                    }

                                } else {
                                    if (connectionListener != null) {
                                        connectionListener.onUpdateConnectionStatus(ConnectionStatus.SYNCHRONIZINGTIME, null);
                                    }
                                    connectState = stateSyncingTime;
                                    handler.postDelayed(syncTimeTimeoutTask,syncTimeTimeout);
                                    sendSyncTime(Tools.intToBytes(nowTime));
                                }
                                break;

                            case VERSIONBASE:
                                if (connectionListener != null) {
                                    connectionListener.onUpdateConnectionStatus(ConnectionStatus.SYNCHRONIZINGTIME, null);
                                }
                                connectState = stateSyncingTime;
                                handler.postDelayed(syncTimeTimeoutTask,syncTimeTimeout);
                                sendSyncTime(Tools.intToBytes(nowTime));
                                break;
                            default:
                                break;
                        }

                    } else {
                        // Outside validation, a successful control write is reported to the
                        // handler listener as onWriteData(true).
                        MtConnectionHandlerListener mtConnectionHandlerListener = peripheral.mMTConnectionHandler.getMtConnectionHandlerListener();
                        if (mtConnectionHandlerListener != null) {
                            mtConnectionHandlerListener.onWriteData(true);
                        }
                    }
                } else if (characteristic.getUuid().equals(GattUuids.ACTIVE_SLOT_CHARACTERISTIC)){

                    // Reads back the slot index byte that was written, which the slot read
                    // branches then use as the current slot.
                    currentSlot = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);


                } else if (characteristic.getUuid().equals(GattUuids.ADV_SLOT_DATA_CHARACTERISTIC)){



                } else if (characteristic.getUuid().equals(GattUuids.ADV_INTERVAL_CHARACTERISTIC)){

                } else if (characteristic.getUuid().equals(GattUuids.OPERATION_CHARACTERISTIC)){
                    // A successful write to the operation characteristic is reported to the
                    // operation callback as success.
                    MTCOperationCallback callback = peripheral.mMTConnectionHandler.getMTCOperationCallback();
                    if (callback != null){
                        callback.onOperation(true,null);
                    }
                }

            } else {
                // Only after completion are failed control writes reported as onWriteData(false)
                // and failed operation writes as error 62009.
                if (connectState == stateCompleted) {
                    if (characteristic.getUuid().equals(Commands.CONTROL_CHARACTERISTIC)) {
                        MtConnectionHandlerListener mtConnectionHandlerListener = peripheral.mMTConnectionHandler.getMtConnectionHandlerListener();
                        if (mtConnectionHandlerListener != null) {
                            mtConnectionHandlerListener.onWriteData(false);
                        }
                    } else if (characteristic.getUuid().equals(GattUuids.OPERATION_CHARACTERISTIC)){
                        MTCOperationCallback callback = peripheral.mMTConnectionHandler.getMTCOperationCallback();
                        if (callback != null){
                            callback.onOperation(false,new MTException(62009L,"Failed"));
                        }
                    }
                }

            }

        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

            LogUtils.e("tag","CharacteristicChanged");

            // Any characteristic change is decrypted with the handler's token. An exception from
            // decryption or from reading bytes past the end skips both the dispatch and the
            // forwarding below.
            byte[] bytes = characteristic.getValue();


            byte[] token = peripheral.mMTConnectionHandler.getToken();

            try {
                byte[] decrypted = AESTools.decrypt(token, bytes);

                // Byte 2 of the plaintext selects the case, using the same numbers the requests
                // are framed with by Tools.getWriteData: 19 password, 0x0a (10) sync time, 0x16
                // (22) connectable, 28 supported triggers, 24 trigger. Byte 3 is a status or a
                // slot index depending on the code.
                switch (decrypted[2]) {

                    case 19:

                        // Any code 19 reply ends the password timeout, including replies outside
                        // the handshake.
                        handler.removeCallbacks(passwordTimeoutTask);

                        // A zero in status byte 3 means success. During the handshake success
                        // starts time sync; at other times the same reply goes to the operation
                        // callback.
                        if (decrypted[3] == 0) {

                            if (connectState == statePasswordValidating) {
                                if (connectionListener != null) {
                                    connectionListener.onUpdateConnectionStatus(ConnectionStatus.SYNCHRONIZINGTIME, null);
                                }

                                connectState = stateSyncingTime;
                                handler.postDelayed(syncTimeTimeoutTask,syncTimeTimeout);

                                int nowTime = (int) (System.currentTimeMillis() / 1000);

                                sendSyncTime(Tools.intToBytes(nowTime));

                            } else {
                                MTCOperationCallback operationCallback = peripheral.mMTConnectionHandler.getMTCOperationCallback();
                                if (operationCallback != null) {
                                    operationCallback.onOperation(true, null);
                                }
                            }
                        } else {
                            // A rejected password during the handshake only reports error 62003;
                            // connectState stays at password validating and the link stays open.
                            if (connectState == statePasswordValidating) {
                                if (connectionListener != null) {
                                    connectionListener.onError(new MTException(62003L,"Failed"));
                                }
                            } else {
                                MTCOperationCallback operationCallback = peripheral.mMTConnectionHandler.getMTCOperationCallback();
                                if (operationCallback != null) {
                                    operationCallback.onOperation(false, new MTException(62009L, "Failed"));
                                }
                            }
                        }

                        break;
                    case 0x0a:
                        // The handshake moves on to the connectable stage whatever status byte 3
                        // holds.
                        handler.removeCallbacks(syncTimeTimeoutTask);

                        if (decrypted[3] == 0) {
                        }

                        if (connectionListener != null) {
                            connectionListener.onUpdateConnectionStatus(ConnectionStatus.READINGCONNECTABLE, null);
                        }

                        connectState = stateReadingConnectable;
                        handler.postDelayed(connectableTimeoutTask,connectableTimeout);

                        // Sends code 22 with payload 0; the answer comes back as case 0x16.
                        requestConnectable();


                        break;
                    case 0x16:

                        handler.removeCallbacks(connectableTimeoutTask);

                        // Entries start at byte 4 and are two bytes apart, only the first byte of
                        // each is tested, and the loop stops before the final byte. With a 10-byte
                        // plaintext, bytes 4, 6 and 8 are checked, and a zero in any of them makes
                        // the device connectable.
                        boolean anyConnectable = false;
                        for (int i=4;i<decrypted.length-1;i+=2){
                            if (decrypted[i]==0){
                                anyConnectable= true;
                                break;
                            }
                        }

                        connectable = anyConnectable;

                        // The flag is updated on every reply, but the stage advances only while
                        // the handshake is waiting for this reply.
                        if (connectState == stateReadingConnectable) {
                            connectState = stateReadingFeature;
                            if (connectionListener != null) {
                                connectionListener.onUpdateConnectionStatus(ConnectionStatus.READINGFEATURE, null);
                            }

                            handler.postDelayed(featureTimeoutTask,featureTimeout);
                            readFeature(gatt);

                        }

                        break;
                    case 28:
                        // Bytes 3 and 4 are the two trigger masks. The types are added to the
                        // current feature, which the feature read has already created.
                        parseSupportedTriggers(decrypted[3],decrypted[4]);
                        break;
                    //读取触发
                    case 24:

                        // Each trigger reply ends the triggers timeout, so after the first reply
                        // no timeout covers the remaining slots.
                        handler.removeCallbacks(triggersTimeoutTask);

                        int slotId;
                        Trigger trigger =new Trigger();

                        // Byte 3 is the slot id, read as a signed byte.
                        slotId =decrypted[3];
                        trigger.setCurSlot(slotId);

                        byte triggerTypeCode =decrypted[4];

                        // Codes -1 and 0 to 10 map to a trigger type; any other code leaves the
                        // type unset.
                        switch (triggerTypeCode){
                            case -1:
                                trigger.setTriggerType(TriggerType.TRIGGER_SRC_NONE);
                                break;
                            case 0:
                                trigger.setTriggerType(TriggerType.MOTION_DETECT);
                                break;
                            case 1:
                                trigger.setTriggerType(TriggerType.TEMPERATURE_ABOVE_ALARM);
                                break;
                            case 2:
                                trigger.setTriggerType(TriggerType.TEMPERATURE_BELOW_ALARM);
                                break;
                            case 3:
                                trigger.setTriggerType(TriggerType.HUMIDITY_ABOVE_ALRM);
                                break;
                            case 4:
                                trigger.setTriggerType(TriggerType.HUMIDITY_BELOW_ALRM);
                                break;
                            case 5:
                                trigger.setTriggerType(TriggerType.LIGHT_ABOVE_ALRM);
                                break;
                            case 6:
                                trigger.setTriggerType(TriggerType.BTN_PUSH_EVT);
                                break;
                            case 7:
                                trigger.setTriggerType(TriggerType.BTN_RELEASE_EVT);
                                break;
                            case 8:
                                trigger.setTriggerType(TriggerType.BTN_STAP_EVT);
                                break;
                            case 9:
                                trigger.setTriggerType(TriggerType.BTN_DTAP_EVT);
                                break;
                            case 10:
                                trigger.setTriggerType(TriggerType.BTN_TTAP_EVT);
                                break;
                        }

                        // Bytes 5 to 8 form the 4-byte condition, converted by Tools.bytesToInt.
                        byte[] triggerCondition =Arrays.copyOfRange(decrypted, 5,9);
                        int condition =Tools.bytesToInt(triggerCondition);

                        trigger.setCondition(condition);

                        // Only firmware whose Version value is above VERSION2_0_0's has bytes 9 to
                        // 12 parsed as extra fields.
                        if (peripheral.mMTConnectionHandler.mTConnectionFeature.getVersion().getValue()>Version.VERSION2_0_0.getValue()){
                            // A little-endian 16-bit interval: bytes 0x20 and 0x03 give 0x0320,
                            // which is 800.
                            short advInterval = (short) (decrypted[9]&0xFF | (decrypted[10]&0xFF)<<8);
                            trigger.setAdvInterval(advInterval);

                            // Byte 11 is stored as a signed tx power.
                            trigger.setRadioTxpower(decrypted[11]);

                            // A zero in byte 12 means always advertising.
                            if (decrypted[12] == 0){
                                    trigger.setAlwaysAdvertising(true);
                            } else {
                                    trigger.setAlwaysAdvertising(false);
                            }

                        }

                        // Triggers are appended in reply order to the list that was cleared before
                        // the requests went out.
                        peripheral.mMTConnectionHandler.triggers.add(trigger);

                        // The reply for the last slot index completes the handshake; with 4 slots,
                        // that is slot id 3.
                        if (decrypted[3]+1==peripheral.mMTConnectionHandler.mTConnectionFeature.getSlotAtitude()){

                            if (connectionListener!=null){
                                connectionListener.onUpdateConnectionStatus(ConnectionStatus.COMPLETED,null);
                            }
                            connectState = stateCompleted;

                        }

                        break;
                    default:
                        break;
                }


                // Every decrypted notification, including those of the handshake, is also passed
                // on to the handler listener.
                MtConnectionHandlerListener mtConnectionHandlerListener = peripheral.mMTConnectionHandler.getMtConnectionHandlerListener();
                if (mtConnectionHandlerListener != null) {

                    LogUtils.e(Tools.bytesToHexString(decrypted));
                    mtConnectionHandlerListener.onReceiveData(decrypted);
                }
            } catch (Exception e) {
                // The exception is only printed; the notification goes no further.
                e.printStackTrace();
            }

        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi) {

        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {

        }
    };

    /**
     * True only when slotData is allocated and slot is a non-null index inside it.
     */
    private boolean isSlotIndexValid(Integer slot) {
        return slotData != null && slot != null && slot >= 0 && slot < slotData.length;
    }

    /**
     * Bit i of mask1 adds the type whose value is i+8, and bit i of mask2 adds the type whose
     * value is i. For example, mask1 0x01 and mask2 0x05 add values 8, 0 and 2. Types are matched
     * by getValue, so a set bit with no matching type adds nothing.
     */
    private void parseSupportedTriggers(byte mask1,byte mask2){

        for (int i=0;i<8;i++){
            // (byte)(1<<7) is negative, but the AND still isolates bit 7 of the mask, so all eight
            // bits are tested.
            if(((byte) (1<<i) & mask1) != 0){
                for (TriggerType type:TriggerType.values()) {
                    if (type.getValue()==(i+8)){
                        LogUtils.e("value"+type);
                        peripheral.mMTConnectionHandler.mTConnectionFeature.supportTriggers.add(type);
                    }
                }
            }
        }

        for (int i=0;i<8;i++){
            if(((byte) (1<<i) & mask2) != 0){
                for (TriggerType type:TriggerType.values()) {
                    if (type.getValue()==i){
                        peripheral.mMTConnectionHandler.mTConnectionFeature.supportTriggers.add(type);
                    }
                }
            }
        }

    }


    /**
     * Marks the handshake as failed and cancels the pending stage timeouts so that none fires
     * after the failure. The connect timeout is removed separately, in onConnectionStateChange.
     */
    private void onConnectFailed(String address) {
        connectState = stateFailed;
        removeStageTimeouts();

        // During an OTA transfer, a failure is reported as onWriteOTA(true) instead of as a
        // connection status.
        if (peripheral.mMTConnectionHandler.isOTA) {
            LogUtils.e("scanotadevice");
            WriteOTAListener writeOTAListener = peripheral.mMTConnectionHandler.getWriteOTAListener();
            if (writeOTAListener != null) {
                writeOTAListener.onWriteOTA(true);
            }

        } else {

            peripheral.mMTConnectionHandler.setConnectState(ConnectState.ConnectionStateConnectFailed);
            if (connectionListener != null) {
                connectionListener.onUpdateConnectionStatus(ConnectionStatus.CONNECTFAILED, null);
            }

        }

    }

    /**
     * Mirrors onConnectFailed for a dropped link: it reports DISCONNECTED and sets the handler's
     * state to disconnected, unless an OTA is in progress.
     */
    private void onDisconnected(String address) {
        connectState =stateDisconnected;
        removeStageTimeouts();
        if (peripheral.mMTConnectionHandler.isOTA) {
            LogUtils.e("scanotadevice");

            WriteOTAListener writeOTAListener = peripheral.mMTConnectionHandler.getWriteOTAListener();
            if (writeOTAListener != null) {
                writeOTAListener.onWriteOTA(true);
            }

        } else {
            if (connectionListener != null) {
                connectionListener.onUpdateConnectionStatus(ConnectionStatus.DISCONNECTED, null);
            }

            peripheral.mMTConnectionHandler.setConnectState(ConnectState.ConnectionStateDisconnected);
        }
    }

    /**
     * Builds the validation request: 6 MAC bytes, 8 random app key bytes and 2 zero bytes make 16
     * bytes, one AES block, encrypted with Commands.authKey. The app key is kept in the connection
     * handler.
     */
    private void sendDeviceValidate(final BluetoothGatt gatt) {

        // The colon-free address becomes 6 raw bytes.
        byte[] macBytes = Tools.hexStringToByte(gatt.getDevice().getAddress().replaceAll(":", ""));

        byte[] appKey = Tools.ranDomBytes(8);

        peripheral.mMTConnectionHandler.setAppkey(appKey);

        byte[] macAndAppKey = Tools.byteMerger(macBytes, appKey);
        byte[] padding = new byte[2];
        byte[] outbytes = Tools.byteMerger(macAndAppKey, padding);

        // If encryption throws, this empty array is what gets written.
        byte[] encrypted = new byte[0];

        try {
            encrypted = AESTools.encrypt(Commands.authKey, outbytes);

            LogUtils.e("tagencryptString", Tools.bytesToHexString(encrypted));

        } catch (Exception e) {
            e.printStackTrace();
        }

        final byte[] finalEncrypted = encrypted;

        // Posted to the handler thread, so the write runs after the current callback returns.
        handler.post(new Runnable() {
            @Override
            public void run() {
                bleManager.writeCharacteristic(gatt.getDevice().getAddress()
                        , Commands.CONTROL_SERVICE
                        , Commands.CONTROL_CHARACTERISTIC
                        , finalEncrypted);
            }
        });
    }

    /**
     * Must run before connect: it fetches the shared BLE manager, registers gattCallback on it and
     * gets the MTCentralManager instance.
     */
    private void initBle(){

        bleManager =BaseBleManager.getInstance();
        bleManager.setGattCallback(gattCallback);
        centralManager = MTCentralManager.getInstance(this);
    }

    /**
     * 请求connectable
     */
    public void requestConnectable(){
        // Code 22 with a single zero byte, sent encrypted.
        byte[]query =Tools.getWriteData((byte) 22,new byte[]{0});
        writeEncrypted(query);
    }

    /**
     * Allocates slotData for the feature's slot count, then queues for each slot a write selecting
     * it, followed by reads of tx power, advertised tx power, interval and slot data. The reads
     * are stored under whichever slot the most recent active-slot write confirmed.
     */
    public void readSlotData(BluetoothGatt gatt){

        final int slots = peripheral.mMTConnectionHandler.mTConnectionFeature.getSlotAtitude();

        final String address =gatt.getDevice().getAddress();
        // A negative slot count gives an empty array, and isSlotIndexValid then drops every slot
        // read.
        slotData = new byte[Math.max(slots, 0)][4][];

        handler.post(new Runnable() {
            @Override
            public void run() {
                // Five operations per slot are queued in one pass on the handler thread; the
                // callbacks, not this loop, record the results.
                for (int i=0;i<slots;i++){
                    BaseBleManager.getInstance().writeCharacteristic(address,GattUuids.SLOT_SERVICE,GattUuids.ACTIVE_SLOT_CHARACTERISTIC,new byte[]{(byte) i});
                    BaseBleManager.getInstance().readCharacteristic(address,GattUuids.SLOT_SERVICE,GattUuids.RADIO_TX_POWER_CHARACTERISTIC);
                    BaseBleManager.getInstance().readCharacteristic(address,GattUuids.SLOT_SERVICE,GattUuids.ADVERTISED_TX_POWER_CHARACTERISTIC);
                    BaseBleManager.getInstance().readCharacteristic(address,GattUuids.SLOT_SERVICE,GattUuids.ADV_INTERVAL_CHARACTERISTIC);
                    BaseBleManager.getInstance().readCharacteristic(address,GattUuids.SLOT_SERVICE,GattUuids.ADV_SLOT_DATA_CHARACTERISTIC);
                }
            }
        });

    }

    /**
     * 取消连接
     * @param mtPeripheral
     */
    public void cancelConnect(MTPeripheral mtPeripheral) {
        // Resets to idle, so a later connect passes the guard in connect.
        connectState =0;
        bleManager.disconnect(mtPeripheral.mMTFrameHandler.getMac());

        // Clears the connect timeout and every stage timeout, so nothing fires for the cancelled
        // attempt.
        handler.removeCallbacks(connectTimeoutTask);
        removeStageTimeouts();
    }

    /**
     * A handshake that was cancelled, failed or dropped leaves no stage timeout to fire later.
     */
    private void removeStageTimeouts() {
        handler.removeCallbacks(readInfoTimeoutTask);
        handler.removeCallbacks(validateTimeoutTask);
        handler.removeCallbacks(passwordTimeoutTask);
        handler.removeCallbacks(syncTimeTimeoutTask);
        handler.removeCallbacks(connectableTimeoutTask);
        handler.removeCallbacks(featureTimeoutTask);
        handler.removeCallbacks(framesTimeoutTask);
        handler.removeCallbacks(triggersTimeoutTask);
    }

    /**
     * Runs on the handler thread, like the posted callback work and the timeout tasks. The
     * listener is called without a null check and must not be null.
     */
    public void connect(final MTPeripheral mtPeripheral, final ConnectionStatueListener listener) {

        handler.post(new Runnable() {
            @Override
            public void run() {
                // A second connect while connecting or connected is dropped, and keeps the
                // listener and peripheral of the first.
                if (connectState == stateConnecting ||connectState == stateConnected){
                    return;
                }
                // The listener and peripheral are replaced only after the guard passes.
                connectionListener = listener;
                peripheral = mtPeripheral;
                LogUtils.e("正在连接"+mtPeripheral.mMTFrameHandler.getMac()+connectState);
                connectStates.put(mtPeripheral.mMTFrameHandler.getMac(),stateConnecting);
                connectionListener.onUpdateConnectionStatus(ConnectionStatus.CONNECTING,null);
                bleManager.connect(ConnectService.this,mtPeripheral.mMTFrameHandler.getMac());
                // The connect timeout is posted after the connect request and removed by the first
                // connection state event.
                handler.postDelayed(connectTimeoutTask,connectTimeout);
                connectState = stateConnecting;
            }
        });

    }

    public void sendSyncTime(byte[] time) {

        // Code 10 (0x0a), the number the sync-time reply case uses; the time bytes come from
        // Tools.intToBytes.
        byte[] sync =Tools.getWriteData((byte) 10,time);

        writeEncrypted(sync);

    }

    /**
     * 读取每个slot的触发器
     */
    public void requestTriggers(){

        // One code 24 request per slot, with the slot index as payload; the loop bound is re-read
        // from the feature on each pass.
        for (int i=0; i< peripheral.mMTConnectionHandler.mTConnectionFeature.getSlotAtitude(); i++){

            byte[] readTrigger =Tools.getWriteData((byte) 24,new byte[]{(byte) i});

            writeEncrypted(readTrigger);
        }

    }

    /**
     * 读取设备特性
     * @param gatt
     */
    public void readFeature(final BluetoothGatt gatt){
        // A plain read of the feature characteristic in the slot service; the reply is handled in
        // onCharacteristicRead.
        BaseBleManager.getInstance().readCharacteristic(gatt.getDevice().getAddress()
                ,GattUuids.SLOT_SERVICE
                ,GattUuids.FEATURE_CHARACTERISTIC);
    }

    /**
     *向具有aes加密服务的一些特定的characteristic特征中写一些数据
     * @param writeData  写的数据的字节码已完成桢头数据的填充
     */
    public void writeEncrypted(byte[] writeData) {

        try {

            // The token must already be set by validation. Any exception, including one from a
            // gatt not yet stored, is printed and the write is skipped.
            byte[] encrypted = AESTools.encrypt(peripheral.mMTConnectionHandler.getToken(), writeData);

            // Writes go to the control characteristic, addressed by the device address of the gatt
            // stored during validation.
            BaseBleManager.getInstance().writeCharacteristic(peripheral.mMTConnectionHandler.getGatt().getDevice().getAddress(), Commands.CONTROL_SERVICE, Commands.CONTROL_CHARACTERISTIC, encrypted);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void requestFeature() {

        // Code 28 with a zero payload; the reply carries the two trigger masks read by
        // parseSupportedTriggers.
        byte[] query =Tools.getWriteData((byte) 28, new byte[]{0});
        writeEncrypted(query);
    }

    /**
     * Lets a bound client reach this service instance directly, which works only within the same
     * process.
     */
    public class ConnectBinder extends Binder{
        public ConnectService getService(){
            return ConnectService.this;
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is created for each bind, and each one returns this same service.
        return new ConnectBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // initBle runs here, so bleManager exists before any client can bind and call connect.
        initBle();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);

    }

    @Override
    public boolean onUnbind(Intent intent) {

        return super.onUnbind(intent);
    }
}
