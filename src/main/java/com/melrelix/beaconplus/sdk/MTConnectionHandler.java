/*
 * Runs the configuration session with one connected beacon over GATT. Command packets are
 * encrypted with a 16-byte token and written to a command characteristic. Slot settings are
 * written directly to configuration characteristics, and an inner listener decodes the device's
 * replies. Most commands follow one pattern: the caller's callback is appended to a FIFO queue, a
 * shared timeout runnable is posted, and then the command is written; a matching reply or the
 * timeout removes the oldest queued callback and reports the result. Frames and triggers are
 * mirrored in lists indexed by slot, and updateConnectable reads them to build the connectable
 * mask that ends each accepted slot write. History readings and trigger results go to their own
 * listeners instead of the queue.
 */
package com.melrelix.beaconplus.sdk;

import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Handler;

import com.melrelix.beaconplus.sdk.Utils.AESTools;
import com.melrelix.beaconplus.sdk.Utils.FrameUtils;
import com.melrelix.beaconplus.sdk.Utils.LogUtils;
import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.gatt.Commands;
import com.melrelix.beaconplus.sdk.gatt.GattUuids;
import com.melrelix.beaconplus.sdk.base.BaseBleManager;
import com.melrelix.beaconplus.sdk.enums.ConnectState;
import com.melrelix.beaconplus.sdk.enums.Connectable;
import com.melrelix.beaconplus.sdk.enums.ConnectionStatus;
import com.melrelix.beaconplus.sdk.enums.FrameType;
import com.melrelix.beaconplus.sdk.enums.PasswordState;
import com.melrelix.beaconplus.sdk.enums.TriggerType;
import com.melrelix.beaconplus.sdk.enums.Version;
import com.melrelix.beaconplus.sdk.exception.MTException;
import com.melrelix.beaconplus.sdk.frames.DeviceInfoFrame;
import com.melrelix.beaconplus.sdk.frames.IBeaconFrame;
import com.melrelix.beaconplus.sdk.frames.MinewFrame;
import com.melrelix.beaconplus.sdk.frames.UidFrame;
import com.melrelix.beaconplus.sdk.frames.UrlFrame;
import com.melrelix.beaconplus.sdk.interfaces.MTCOperationCallback;
import com.melrelix.beaconplus.sdk.interfaces.MtConnectionHandlerListener;
import com.melrelix.beaconplus.sdk.interfaces.ReadHistoricalDataListener;
import com.melrelix.beaconplus.sdk.interfaces.SetTriggerListener;
import com.melrelix.beaconplus.sdk.interfaces.WriteOTAListener;
import com.melrelix.beaconplus.sdk.model.SensorModel;
import com.melrelix.beaconplus.sdk.model.Trigger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;

/**
 * Holds per-connection state. gatt, connectState, the token keys and mTConnectionFeature must be
 * set before commands are sent, because writeData and updateConnectable read them.
 */
public class MTConnectionHandler {
    private BluetoothGatt gatt;
    private ConnectState connectState;
    private ConnectionStatus status;
    private PasswordState passwordState;
    private ReadHistoricalDataListener mReadHistoricalDataListener;
    private SetTriggerListener mSetTriggerListener;
    private boolean isWritePassword;
    private boolean isResetFactory;
    /**
     * AES key used by writeData. It is filled by setDeviceKey and setAppkey, and each write
     * encrypts with whatever the token holds at that moment.
     */
    private byte[] token = new byte[16];
    public HashMap<String, String> systeminfos = new HashMap<>();
    /**
     * Must be assigned before getPasswordState, setPasswordState, updateConnectable,
     * buildTriggerData or writeSlotFrame run, because they dereference it without a null check.
     */
    public MTConnectionFeature mTConnectionFeature;
    /**
     * Indexed by slot number. writeSlotFrame replaces entries with set, so the list must already
     * hold an entry for every slot it writes.
     */
    public ArrayList<MinewFrame> allFrames = new ArrayList<>();
    /**
     * Parallel to allFrames by slot. On newer firmware, updateConnectable reads triggers.get(i)
     * for each slot below getSlotAtitude, so the list needs at least that many entries.
     */
    public LinkedList<Trigger> triggers = new LinkedList<>();

    /**
     * Callbacks of outstanding commands, oldest first. Replies and the timeout always take the
     * head, so the queue order has to match the order in which the device answers.
     */
    private LinkedList<MTCOperationCallback> mQueue = new LinkedList<>();

    /**
     * Built with the no-argument constructor, so it is bound to the looper of the thread that
     * creates this object, and both timeout runnables run on that thread.
     */
    private Handler mHandler = new Handler();

    /**
     * Set by updateByOTA while an update runs; cleared by the OTA timeout.
     */
    protected boolean isOTA;
    private Context mContext;

    private WriteOTAListener mWriteOTAListener;

    /**
     * Incremented for every 0x09 history record, including records that are later filtered out.
     * readSensorHistory resets it, and it is only logged when the end marker arrives.
     */
    int receiveHistoryCount;


    protected byte[] getToken() {
        return token;

    }

    // The app key fills the second half of the 16-byte token.
    protected void setAppkey(byte[] appkey) {
        // Copies appkey[0..7] into token[8..15]. appkey needs at least 8 bytes, and any bytes
        // beyond those are ignored.
        for (int i = 8; i < token.length; i++)
            token[i] = appkey[i - 8];
    }

    // The device key fills the start of the token.
    protected void setDeviceKey(byte[] deviceKey) {
        // Copies the whole device key starting at index 0. An 8-byte key ends exactly where the
        // app key half begins, while a longer one reaches into it, so whichever setter runs last
        // owns the overlapping bytes.
        for (int i = 0; i < deviceKey.length; i++) token[i] = deviceKey[i];
    }

    public ConnectState getConnectState() {
        return connectState;
    }

    protected void setConnectState(ConnectState connectState) {
        this.connectState = connectState;
    }

    public PasswordState getPasswordState() {
        // Derived from the feature object's bonded flag, not from the passwordState field.
        return mTConnectionFeature.isBonded()?PasswordState.PASSWORD_REQUIRE:PasswordState.PASSWORD_NO;
    }

    public void setPasswordState(PasswordState state) {
        // Only these two states change the bonded flag; the field below is stored for any state.
        switch (state){
            case PASSWORD_REQUIRE:
                mTConnectionFeature.setBonded(true);
                break;
            case PASSWORD_NO:
                mTConnectionFeature.setBonded(false);
                break;
        }
        this.passwordState = state;
    }

    public BluetoothGatt getGatt() {
        return gatt;
    }

    protected void setGatt(BluetoothGatt gatt) {
        this.gatt = gatt;
    }

    /**
     * Shared timeout for queued commands. Every command posts this single instance, so one
     * removeCallbacks call cancels all pending timeouts at once. When it fires, only the head of
     * the queue fails, with code 62008. It also clears the password and reset flags, so
     * getMTCOperationCallback stops cancelling timeouts on their behalf.
     */
    private Runnable operationRunnable = new Runnable() {
        @Override
        public void run() {
            isWritePassword=false;
            isResetFactory=false;
            MTCOperationCallback operationCallback = mQueue.removeFirst();
            MTException mtException = new MTException(62008, "Timeout");
            if (operationCallback != null) operationCallback.onOperation(false, mtException);
        }
    };

    protected MtConnectionHandlerListener getMtConnectionHandlerListener() {
        return mMtConnectionHandlerListener;
    }

    /**
     * Decodes replies by their header bytes. The checks run top to bottom, and the first match
     * either returns or ends the if-else chain.
     */
    private MtConnectionHandlerListener mMtConnectionHandlerListener = new MtConnectionHandlerListener() {
        @Override
        public void onWriteData(boolean success) {
        }

        @Override
        public void onReceiveData(byte[] value) {
            // Packets shorter than 16 bytes are dropped before any index is read, which keeps the
            // later reads of value[3] through value[10] in range.
            if (value.length < 16) {
                return;
            }
            // Header 01 02 01 is ignored and resolves no queued callback.
            if (value[0] == 0x01 && value[1] == 0x02 && value[2] == 0x01) {
                return;
            }
            // Status 0 reports success and 1 reports failure. Any other status still removes the
            // head callback and cancels all timeouts, but calls nothing.
            if (value[0] == 0x01 && value[1] == 0x02 && value[2] == 0x15) {
                MTCOperationCallback operationCallback = mQueue.removeFirst();
                mHandler.removeCallbacks(operationRunnable);
                if (value[3] == 0x00) {
                    if (operationCallback != null) operationCallback.onOperation(true, null);
                } else if (value[3] == 0x01) {
                    if (operationCallback != null)
                        operationCallback.onOperation(false, new MTException(62009, "Failed"));
                }
                return;
            }
            // Matches on bytes 1 and 2 only, using the same 0x14 code that removePassword sends.
            // Any non-zero status counts as failure.
            if (value[1] == 0x02 && value[2] == 0x14) {
                MTCOperationCallback mtcOperationCallback = mQueue.removeFirst();
                mHandler.removeCallbacks(operationRunnable);
                if (value[3] == 0x00) {
                    mtcOperationCallback.onOperation(true, null);
                } else {
                    mtcOperationCallback.onOperation(false, new MTException(62009, "Failed"));
                }
                return;
            }
            // For history replies, byte 1 selects the kind: 0x09 carries one record and 0x02 ends
            // the transfer.
            if (value[2] == 0x0c) {
                switch (value[1]) {
                    case 0x09:
                        receiveHistoryCount++;
                        // Bytes 3 to 6 hold the record time, converted by Tools.bytesToInt.
                        int date = Tools.bytesToInt(Arrays.copyOfRange(value, 3, 7));
                        // Integer part is a signed byte, plus the next byte, unsigned, divided by
                        // 256. For example, 25 and 0x40 give 25.25.
                        float temperature = value[7] + (value[8] & 0xff) / 256f;
                        float humidity = value[9] + (value[10] & 0xff) / 256f;
                        // Rounds to two decimals through a string; 25 with 0x55 gives 25 + 85/256
                        // = 25.33203..., which is stored as 25.33. Locale.US keeps the dot as the
                        // decimal separator so Float.parseFloat can read the value back.
                        String strTem = String.format(Locale.US, "%.2f", temperature);
                        String strHum = String.format(Locale.US, "%.2f", humidity);
                        // A record whose time, temperature and humidity are all zero is skipped.
                        // So is a record whose temperature bytes or humidity bytes are 0x80 0x00.
                        if ((date != 0) || (temperature != 0) || (humidity != 0)) {
                            if ((value[7] == (byte) 0x80 && value[8] == 0x00)
                                    || (value[9] == (byte) 0x80 && value[10] == 0x00)) {
                            } else {
                                SensorModel sensorHistory = new SensorModel();
                                sensorHistory.setDate(date);
                                sensorHistory.setTemperature(Float.parseFloat(strTem));
                                sensorHistory.setHumidity(Float.parseFloat(strHum));
                                // Requires readSensorHistory to have set the listener, since it is
                                // called without a null check.
                                mReadHistoricalDataListener.onReceiveHistoricalData(sensorHistory);
                            }
                        }
                        break;
                    case 0x02:
                        LogUtils.e("receiveCount", "" + receiveHistoryCount);
                        mReadHistoricalDataListener.onNoHistoricalData();
                        break;
                }
            } else if (value[2] == 0x19) {
                // Big-endian 16-bit value from bytes 3 and 4; for example, 0x01 0x2C gives 300. It
                // is only logged.
                int count = ((value[3] & 0xFF) << 8) | (value[4] & 0xFF);
                LogUtils.e("count", Tools.bytesToHexString(value));
                LogUtils.e("count", count + "");
            } else if (value[2] == 0x1b) {
                // Reply to the 0x1b command that powerOff sends. Status 0 succeeds and 1 fails;
                // other values remove the callback without calling it.
                MTCOperationCallback operationCallback = mQueue.removeFirst();
                mHandler.removeCallbacks(operationRunnable);
                switch (value[3]) {
                    case 0x00:
                        operationCallback.onOperation(true, null);
                        break;
                    case 0x01:
                        operationCallback.onOperation(false, new MTException(62009, "Failed"));
                        break;
                }
            } else if (value[2] == 0x17) {
                // Trigger results bypass the queue and timeout and go to the listener stored by
                // setTriggerCondition.
                if (value[3] == 0x00) {
                    mSetTriggerListener.onSetTrigger(true, null);
                } else {
                    mSetTriggerListener.onSetTrigger(false, new MTException(62009, "Failed"));
                }
            }
        }


    };

    /**
     * Queues two callbacks: the inner one from the private modifyPassword comes first, then the
     * caller's. On success, the inner one writes 0x0b to the reset characteristic and leaves the
     * caller's callback at the head. On failure, it clears the flag, cancels the timeouts and
     * fails the caller's callback at once. Because isResetFactory is set, a reply taken through
     * getMTCOperationCallback also cancels the 5-second timeout posted below.
     */
    public void resetFactorySetting(MTCOperationCallback operationCallback) {
        isResetFactory = true;
        modifyPassword(Commands.RESET_FACTORY_PASSWORD, new MTCOperationCallback() {
            @Override
            public void onOperation(boolean success, MTException mtException) {
                if (success) {
                    BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(),
                            GattUuids.CONFIG_SERVICE, GattUuids.RESET_CHARACTERISTIC, new byte[]{0x0b});
                } else {
                    isResetFactory = false;
                    mHandler.removeCallbacks(operationRunnable);
                    mQueue.removeFirst().onOperation(false, new MTException(62009, "Failed"));
                }
            }
        });
        // Queued after the inner callback, so it is resolved second.
        mQueue.add(operationCallback);
        mHandler.postDelayed(operationRunnable, 5000);
    }

    /**
     * Writes radio power, advertising power and interval to the currently selected slot, so
     * callers must select the slot first. These writes go straight through BaseBleManager, without
     * the token encryption or connection check that writeData applies. The power casts keep the
     * low 8 bits; for example, -4 becomes 0xFC.
     */
    private void writeCommonData(MinewFrame minewFrame) {

        BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(),
                GattUuids.CONFIG_SERVICE, GattUuids.RADIO_TX_POWER_CHARACTERISTIC, new byte[]{(byte) minewFrame.getRadiotxPower()});

        BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(),
                GattUuids.CONFIG_SERVICE, GattUuids.ADV_TX_POWER_CHARACTERISTIC, new byte[]{(byte) minewFrame.getAdvtxPower()});

        BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(),
                GattUuids.CONFIG_SERVICE, GattUuids.ADV_INTERVAL_CHARACTERISTIC, Tools.toTwoByteArray(minewFrame.getAdvInterval()));

    }

    /**
     * Taken when the device leaves the connection to restart for the update, which ends the OTA
     * timeout.
     */
    protected WriteOTAListener getWriteOTAListener() {
        mHandler.removeCallbacks(otaRunnable);
        return mWriteOTAListener;
    }

    /**
     * Fires when no OTA disconnect has cancelled it within 25 seconds. It clears isOTA and reports
     * failure to the stored listener.
     */
    private Runnable otaRunnable = new Runnable() {
        @Override
        public void run() {
            isOTA = false;
            mWriteOTAListener.onWriteOTA(false);
        }
    };

    /**
     * Stores the listener and context, sets isOTA and starts the 25-second timer before sending
     * the OTA prefix followed by 12 random bytes through writeData.
     */
    protected void updateByOTA(Context context, WriteOTAListener writeOTAListener) {

        mWriteOTAListener = writeOTAListener;

        mContext = context;

        isOTA = true;
        mHandler.postDelayed(otaRunnable, 25000);
        writeData(Tools.byteMerger(Commands.OTA_UPDATE_PREFIX, Tools.ranDomBytes(12)));
    }

    /**
     * Queues the callback but posts no timeout; resetFactorySetting posts one after queueing its
     * own callback.
     */
    private void modifyPassword(byte[] password, MTCOperationCallback operationCallback) {
        mQueue.add(operationCallback);
        writeData(Tools.getWriteData((byte) 0x13, password));
    }

    /**
     * Sets isWritePassword so that a reply taken through getMTCOperationCallback also cancels the
     * timeout. password.getBytes() uses the platform default charset, which is UTF-8 on Android.
     */
    public void modifyPassword(String password, MTCOperationCallback operationCallback) {
        mQueue.add(operationCallback);
        isWritePassword = true;
        mHandler.postDelayed(operationRunnable, 5000);
        writeData(Tools.getWriteData((byte) 0x13, password.getBytes()));


    }

    /**
     * Sends command 0x14 with a single 0x00 byte. A reply whose byte 2 is 0x14 resolves the
     * callback.
     */
    public void removePassword(MTCOperationCallback operationCallback) {
        mQueue.add(operationCallback);
        mHandler.postDelayed(operationRunnable, 5000);
        writeData(Tools.getWriteData((byte) 0x14, new byte[]{0x00}));
    }

    /**
     * Sends three commands in order: pointer reset 0x1a, count query 0x19, then the 0x0c read with
     * timeHex. The listener is stored before the 0x0c write, so history records can find it. None
     * of these commands uses the queue or a timeout.
     */
    public void readSensorHistory(byte[] timeHex, ReadHistoricalDataListener readHistoricalDataListener) {
        receiveHistoryCount = 0;
        historicalPointerReset();
        readHistoricalCount();
        mReadHistoricalDataListener = readHistoricalDataListener;
        writeData(Tools.getWriteData((byte) 0x0c, timeHex));

    }

    /**
     * Queued with a 5-second timeout and resolved by a 0x1b reply.
     */
    public void powerOff(MTCOperationCallback operationCallback) {
        mQueue.add(operationCallback);
        mHandler.postDelayed(operationRunnable, 5000);
        writeData(Tools.getWriteData((byte) 0x1b, new byte[]{0x00}));
    }

    /**
     * Writes the query prefix followed by 12 random bytes, encrypted like every command.
     */
    private void queryConnectable() {
        writeData(Tools.byteMerger(Commands.QUERY_CONNECTABLE_PREFIX, Tools.ranDomBytes(12)));
    }

    /**
     * Command 0x09 with a single 0x00 byte as payload.
     */
    private void getUnixTime() {
        writeData(Tools.getWriteData((byte) 0x09, new byte[]{0x00}));
    }

    private void historicalPointerReset() {
        writeData(Tools.getWriteData((byte) 0x1a, new byte[]{0x00}));
    }

    private void readHistoricalCount() {
        writeData(Tools.getWriteData((byte) 0x19, new byte[]{0x00}));
    }

    /**
     * Records the requested state in the feature object, then writes one packet holding a
     * slot/flag pair for each of six slots. The callback gets a 3-second timeout; writeSlotFrame
     * posts another 5-second timeout after calling this.
     */
    public void updateConnectable(Connectable connectable, MTCOperationCallback operationCallback) {
        mQueue.add(operationCallback);
        mHandler.postDelayed(operationRunnable, 3000);
        // Bytes 3 to 14 are overwritten below, so the buffer must hold at least 15 bytes. Only
        // bytes after index 14 keep their random values.
        byte[] payload = Tools.byteMerger(Commands.UPDATE_CONNECTABLE_PREFIX, Tools.ranDomBytes(13));
        int index = 0;
        int byteIndex = 3;
        switch (connectable) {
            case CONNECTABLE_YES:
                mTConnectionFeature.setConnectable(Connectable.CONNECTABLE_YES);
                // defaultFrame stays -1 when no slot qualifies. minInterval starts at 50000, so
                // only intervals from 1 to 49999 can win, and the strict comparison keeps the
                // lowest slot when intervals tie.
                int defaultFrame = -1;
                int minInterval = 50000;
                // From version 2.0.0 with trigger support, only the first getSlotAtitude slots are
                // scanned, and any slot whose trigger is set is excluded. Older firmware scans all
                // frames.
                if (mTConnectionFeature.getVersion().getValue() >= Version.VERSION2_0_0.getValue() && mTConnectionFeature.supportTriggers.size() > 0) {
                    for (int i = 0; i < mTConnectionFeature.getSlotAtitude(); i++) {
                        if (allFrames.get(i).getFrameType() != FrameType.FrameNone && triggers.get(i).getTriggerType() == TriggerType.TRIGGER_SRC_NONE) {
                            if (allFrames.get(i).getAdvInterval() != 0 && allFrames.get(i).getAdvInterval() < minInterval) {
                                defaultFrame = allFrames.get(i).getCurSlot();
                                minInterval = allFrames.get(i).getAdvInterval();
                            }
                        }
                    }
                } else {
                    for (MinewFrame minewFrame : allFrames) {
                        if (minewFrame.getAdvInterval() != 0 && minewFrame.getAdvInterval() < minInterval && minewFrame.getFrameType() != FrameType.FrameNone) {
                            defaultFrame = minewFrame.getCurSlot();
                            minInterval = minewFrame.getAdvInterval();
                        }
                    }
                }

                // Slot/flag pairs: only the slot with the shortest interval stays connectable (0), others get 3.
                for (int i = 3; i < 15; i += 2) {
                    payload[i] = (byte) index;
                    if (defaultFrame == -1) {
                        payload[i + 1] = (byte) 0;
                    } else {
                        if (index == defaultFrame) {
                            payload[i + 1] = (byte) 0;
                        } else {
                            payload[i + 1] = (byte) 3;
                        }
                    }
                    index++;
                }
                writeData(payload);
                break;
            case CONNECTABLE_NO:
                mTConnectionFeature.setConnectable(Connectable.CONNECTABLE_NO);
                // Every slot gets flag 3.
                for (int i = byteIndex; i < 15; i += 2) {
                    payload[i] = (byte) index;
                    payload[i + 1] = 3;
                    index++;
                }
                writeData(payload);
                break;
        }
    }


    /**
     * Packet body is the slot, the trigger type code and the condition bytes from
     * Tools.intToBytes. On firmware above 2.0.0, four more bytes follow: interval low byte,
     * interval high byte, radio power, then 0 for always advertising or 1 otherwise. An interval
     * of 1000 (0x03E8) is sent as E8 03. Firmware at exactly 2.0.0 gets no extension.
     */
    private byte[] buildTriggerData(Trigger trigger) {
        int curSlot = trigger.getCurSlot();
        TriggerType triggerType = trigger.getTriggerType();
        int condition = trigger.getCondition();

        byte triggerByte0 = 0;
        byte triggerByte1 = 0;
        triggerByte0 = (byte) curSlot;
        switch (triggerType) {
            case MOTION_DETECT:
                triggerByte1 = 0x00;
                break;
            case TEMPERATURE_ABOVE_ALARM:
                triggerByte1 = 0x01;
                break;
            case TEMPERATURE_BELOW_ALARM:
                triggerByte1 = 0x02;
                break;
            case HUMIDITY_ABOVE_ALRM:
                triggerByte1 = 0x03;
                break;
            case HUMIDITY_BELOW_ALRM:
                triggerByte1 = 0x04;
                break;
            case LIGHT_ABOVE_ALRM:
                triggerByte1 = 0x05;
                break;
            case BTN_PUSH_EVT:
                triggerByte1 = 0x06;
                break;
            case BTN_RELEASE_EVT:
                triggerByte1 = 0x07;
                break;
            case BTN_STAP_EVT:
                triggerByte1 = 0x08;
                break;
            case BTN_DTAP_EVT:
                triggerByte1 = 0x09;
                break;
            case BTN_TTAP_EVT:
                triggerByte1 = 0x0a;
                break;
            case TRIGGER_SRC_NONE:
                // No trigger is sent as 0xff.
                triggerByte1 = (byte) 0xff;
                break;
        }
        byte[] byteCondition = Tools.intToBytes(condition);

        byte[] extended = new byte[0];

        if (mTConnectionFeature.getVersion().getValue() > Version.VERSION2_0_0.getValue()) {
            extended = new byte[4];
            extended[0] = (byte) (trigger.getAdvInterval() & 0x00FF);
            extended[1] = (byte) ((trigger.getAdvInterval() >> 8) & 0xFF);
            extended[2] = (byte) trigger.getRadioTxpower();
            extended[3] = (byte) (trigger.isAlwaysAdvertising() ? 0x00 : 0x01);
        }

        byte[] slotAndType = new byte[2];
        slotAndType[0] = triggerByte0;
        slotAndType[1] = triggerByte1;
        return mTConnectionFeature.getVersion().getValue() > Version.VERSION2_0_0.getValue() ? Tools.byteMerger(Tools.byteMerger(slotAndType, byteCondition), extended) : Tools.byteMerger(slotAndType, byteCondition);
    }

    /**
     * Replaces the local trigger for its slot, then writes command 0x17. The result arrives only
     * through the listener, with no timeout.
     */
    public void setTriggerCondition(Trigger trigger, SetTriggerListener listener) {
        mSetTriggerListener = listener;
        triggers.set(trigger.getCurSlot(), trigger);
        writeData(Tools.getWriteData((byte) 0x17, buildTriggerData(trigger)));
    }

    /**
     * Stores the frame in allFrames at its slot before validating it, so a rejected frame still
     * replaces the local entry. Each accepted type selects the slot, writes the common settings
     * and the slot data, then calls updateConnectable. Because updateConnectable reads allFrames,
     * it already sees the new interval. Each wrapper callback cancels all pending timeouts before
     * reporting, and a 5-second timeout is posted after the call.
     */
    public void writeSlotFrame(MinewFrame minewFrame, int slot, final MTCOperationCallback operationCallback) {
        minewFrame.setCurSlot(slot);
        allFrames.set(slot, minewFrame);
        switch (minewFrame.getFrameType()) {
            case FrameiBeacon:
                IBeaconFrame iBeaconFrame = (IBeaconFrame) minewFrame;
                // Invalid data fails at once, without writing anything.
                if (iBeaconFrame.checkWriteData()) {
                    byte[][] datas = FrameUtils.buildNewiBeaconSlotData(iBeaconFrame.getUuid(), iBeaconFrame.getMajor(), iBeaconFrame.getMinor(), iBeaconFrame.getAdvtxPower());
                    LogUtils.e("tag", Tools.bytesToHexString(datas[0]));
                    LogUtils.e("tag", Tools.bytesToHexString(datas[1]));
                    // The slot selection must be written first, so the writes that follow land on
                    // this slot.
                    BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(),
                            GattUuids.CONFIG_SERVICE, GattUuids.SLOT_SELECT_CHARACTERISTIC, new byte[]{(byte) slot});
                    writeCommonData(iBeaconFrame);
                    // The two iBeacon data packets are written in order.
                    BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(),
                            GattUuids.CONFIG_SERVICE, GattUuids.SLOT_DATA_CHARACTERISTIC, datas[0]);
                    BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(),
                            GattUuids.CONFIG_SERVICE, GattUuids.SLOT_DATA_CHARACTERISTIC, datas[1]);
                    updateConnectable(mTConnectionFeature.getConnectable(), new MTCOperationCallback() {
                        @Override
                        public void onOperation(boolean success, MTException mtException) {
                            mHandler.removeCallbacks(operationRunnable);
                            if (operationCallback != null)
                                if (success) {
                                    operationCallback.onOperation(true, null);
                                } else {
                                    operationCallback.onOperation(false, new MTException(62009, "Failed"));
                                }
                        }
                    });
                    mHandler.postDelayed(operationRunnable, 5000);
                } else {
                    operationCallback.onOperation(false, new MTException(62009, "Failed"));
                }
                break;
            case FrameUID:
                UidFrame uidFrame = (UidFrame) minewFrame;
                if (uidFrame.checkWriteData()) {
                    byte[] datas = FrameUtils.buildNewUidSlotData(uidFrame.getNamespaceId(), uidFrame.getInstanceId());
                    LogUtils.e("tag", Tools.bytesToHexString(datas));
                    BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(),
                            GattUuids.CONFIG_SERVICE, GattUuids.SLOT_SELECT_CHARACTERISTIC, new byte[]{(byte) slot});
                    writeCommonData(uidFrame);
                    BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(),
                            GattUuids.CONFIG_SERVICE, GattUuids.SLOT_DATA_CHARACTERISTIC, datas);
                    updateConnectable(mTConnectionFeature.getConnectable(), new MTCOperationCallback() {
                        @Override
                        public void onOperation(boolean success, MTException mtException) {
                            mHandler.removeCallbacks(operationRunnable);
                            if (operationCallback != null)
                                if (success) {
                                    operationCallback.onOperation(true, null);
                                } else {
                                    operationCallback.onOperation(false, new MTException(62009, "Failed"));
                                }
                        }
                    });
                    mHandler.postDelayed(operationRunnable, 5000);
                } else {
                    operationCallback.onOperation(false, new MTException(62009, "Failed"));
                }
                break;
            case FrameURL:

                allFrames.set(slot, minewFrame);
                UrlFrame urlFrame = (UrlFrame) minewFrame;
                if (urlFrame.checkWriteData()) {
                    byte[] bytes = FrameUtils.buildNewUrlSlotData(urlFrame.getUrlString());
                    // FrameUtils splits the URL data into packages, and each package is written in
                    // order below.
                    byte[][] datas = FrameUtils.buildMultiPackageSlotData(bytes, (byte) 0x10, (byte) 0xff);
                    BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(),
                            GattUuids.CONFIG_SERVICE, GattUuids.SLOT_SELECT_CHARACTERISTIC, new byte[]{(byte) slot});
                    writeCommonData(urlFrame);
                    for (int i = 0; i < datas.length; i++) {
                        LogUtils.e("tag", Tools.bytesToHexString(datas[i]));
                        BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(),
                                GattUuids.CONFIG_SERVICE, GattUuids.SLOT_DATA_CHARACTERISTIC, datas[i]);
                    }
                    updateConnectable(mTConnectionFeature.getConnectable(), new MTCOperationCallback() {
                        @Override
                        public void onOperation(boolean success, MTException mtException) {
                            mHandler.removeCallbacks(operationRunnable);
                            if (operationCallback != null)
                                if (success) {
                                    operationCallback.onOperation(true, null);
                                } else {
                                    operationCallback.onOperation(false, new MTException(62009, "Failed"));
                                }
                        }
                    });
                    mHandler.postDelayed(operationRunnable, 5000);
                } else {
                    operationCallback.onOperation(false, new MTException(62009, "Failed"));
                }
                break;
            case FrameTLM:
            case FrameHTSensor:
            case FrameAccSensor:
            case FrameLightSensor:
                // TLM and sensor types may occupy only one slot. The entry at this slot is
                // excluded through its getCurSlot, because allFrames already holds the new frame.
                boolean typeInOtherSlot = false;
                for (MinewFrame frame : allFrames) {
                    if (frame.getFrameType() == minewFrame.getFrameType() && frame.getCurSlot() != slot) {
                        typeInOtherSlot = true;
                    }
                }

                if (typeInOtherSlot) {
                    operationCallback.onOperation(false, new MTException(62009, "Failed"));
                } else {
                    // Fixed slot data for the frame type; beyond the common settings, no
                    // frame-specific fields are sent.
                    byte[] datas = FrameUtils.buildNewDynamicSlotData(minewFrame.getFrameType());
                    BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(),
                            GattUuids.CONFIG_SERVICE, GattUuids.SLOT_SELECT_CHARACTERISTIC, new byte[]{(byte) slot});
                    writeCommonData(minewFrame);
                    BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(),
                            GattUuids.CONFIG_SERVICE, GattUuids.SLOT_DATA_CHARACTERISTIC, datas);
                    updateConnectable(mTConnectionFeature.getConnectable(), new MTCOperationCallback() {
                        @Override
                        public void onOperation(boolean success, MTException mtException) {
                            mHandler.removeCallbacks(operationRunnable);
                            if (operationCallback != null)
                                if (success) {
                                    operationCallback.onOperation(true, null);
                                } else {
                                    operationCallback.onOperation(false, new MTException(62009, "Failed"));
                                }
                        }
                    });
                    mHandler.postDelayed(operationRunnable, 5000);
                }
                break;
            case FrameDeviceInfo:
                // Same one-slot rule as the sensor types; the rejection is reported with code
                // 62009.
                boolean deviceInfoInOtherSlot = false;
                for (MinewFrame frame : allFrames) {
                    if (frame.getFrameType() == minewFrame.getFrameType() && frame.getCurSlot() != slot) {
                        deviceInfoInOtherSlot = true;
                    }
                }
                if (deviceInfoInOtherSlot) {
                    MTException mtException = new MTException(60018, "can not config two DeviceInfo Slot");
                    operationCallback.onOperation(false, new MTException(62009, "Failed"));
                } else {
                    DeviceInfoFrame deviceInfoFrame = (DeviceInfoFrame) minewFrame;
                    byte[] datas = FrameUtils.buildNewDeviceInfoSlotData();
                    LogUtils.e("tag", Tools.bytesToHexString(datas));
                    BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(),
                            GattUuids.CONFIG_SERVICE, GattUuids.SLOT_SELECT_CHARACTERISTIC, new byte[]{(byte) slot});
                    writeCommonData(deviceInfoFrame);
                    BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(),
                            GattUuids.CONFIG_SERVICE, GattUuids.SLOT_DATA_CHARACTERISTIC, datas);
                    updateConnectable(mTConnectionFeature.getConnectable(), new MTCOperationCallback() {
                        @Override
                        public void onOperation(boolean success, MTException mtException) {
                            mHandler.removeCallbacks(operationRunnable);
                            if (operationCallback != null)
                                if (success) {
                                    operationCallback.onOperation(true, null);
                                } else {
                                    operationCallback.onOperation(false, new MTException(62009, "Failed"));
                                }
                        }
                    });
                    mHandler.postDelayed(operationRunnable, 5000);
                }
                break;

            case FrameNone:
                // An interval of 0 makes updateConnectable skip this slot when choosing the
                // connectable one.
                minewFrame.setAdvInterval(0);
                BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(),
                        GattUuids.CONFIG_SERVICE, GattUuids.SLOT_SELECT_CHARACTERISTIC, new byte[]{(byte) slot});
                // Writes the slot data bytes 00 00 ff ff, then zeroes the slot's interval. No
                // validation applies in this case.
                BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(),
                        GattUuids.CONFIG_SERVICE, GattUuids.SLOT_DATA_CHARACTERISTIC, new byte[]{(byte) 0x00, (byte) 0x00, (byte) 0xff, (byte) 0xff});
                BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(),
                        GattUuids.CONFIG_SERVICE, GattUuids.ADV_INTERVAL_CHARACTERISTIC, new byte[]{(byte) 0x00, (byte) 0x00});
                updateConnectable(mTConnectionFeature.getConnectable(), new MTCOperationCallback() {
                    @Override
                    public void onOperation(boolean success, MTException mtException) {
                        mHandler.removeCallbacks(operationRunnable);
                        if (operationCallback != null)
                            if (success) {
                                operationCallback.onOperation(true, null);
                            } else {
                                operationCallback.onOperation(false, new MTException(62009, "Failed"));
                            }
                    }
                });
                mHandler.postDelayed(operationRunnable, 5000);
                break;
        }
    }


    /**
     * Every encrypted command passes through here. With no gatt, or when not connected, the packet
     * is dropped and onWriteData(false) is reported; any callback the caller already queued stays
     * until its timeout fires. Exceptions from encryption or the write are printed and reported
     * the same way.
     */
    private void writeData(byte[] data) {

        if (gatt == null || connectState != ConnectState.ConnectionStateConnected) {
            if (mMtConnectionHandlerListener != null) mMtConnectionHandlerListener.onWriteData(false);
            return;
        }
        try {
            byte[] encrypted = AESTools.encrypt(token, data);
            BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(),
                    Commands.WRITE_SERVICE, Commands.WRITE_CHARACTERISTIC,
                    encrypted);
        } catch (Exception e) {
            e.printStackTrace();
            if (mMtConnectionHandlerListener != null) mMtConnectionHandlerListener.onWriteData(false);
        }
    }

    /**
     * Takes the head of the queue for a reply handled outside this listener. When a password
     * change or factory reset is pending, it first clears both flags and cancels all pending
     * timeouts. Otherwise the timeout stays posted.
     */
    protected MTCOperationCallback getMTCOperationCallback() {
        if (isWritePassword || isResetFactory) {
            isWritePassword = false;
            isResetFactory = false;
            mHandler.removeCallbacks(operationRunnable);
        }
        return mQueue.removeFirst();
    }
}
