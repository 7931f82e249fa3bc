/*
 * Serializes GATT traffic per device. connect opens a gatt and an empty queue for a MAC, and the
 * read and write methods add closures to that queue. next starts those closures one by one, and
 * each one is finished when the gatt callback calls done. The three maps use the MAC as their key;
 * connect fills them together and the disconnect callback clears them together, both under the
 * instance lock. Nothing queued for a MAC is kept unless connect has run for it first.
 */
package com.melrelix.beaconplus.sdk.base;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.UUID;

/**
 * Holds one BluetoothGatt per MAC and runs its reads and writes one at a time, in the order they
 * were asked for: the next starts when the previous one's callback has been handed on. Writes
 * expect a response, so each answers with onCharacteristicWrite. Every event goes to the one
 * BleGattCallback set here.
 */
public class BaseBleManager {
    /**
     * Created lazily by getInstance, so every caller in the process shares this one manager and
     * its single listener.
     */
    private static BaseBleManager instance;

    /**
     * Read without the lock on each event. Events that arrive before it is set are dropped, but
     * done still runs, so the queue keeps advancing.
     */
    private BleGattCallback mGattCallback;
    private final HashMap<String, BluetoothGatt> gatts = new HashMap<>();
    private final HashMap<String, LinkedList<Operation>> queues = new HashMap<>();
    /**
     * True from the moment next takes an operation until next finds the queue empty. enqueue
     * checks it so that it does not start a second operation while one is in flight.
     */
    private final HashMap<String, Boolean> busy = new HashMap<>();

    private interface Operation {
        /** Starts the operation; false when it could not be started and gives no callback. */
        boolean start(BluetoothGatt gatt);
    }

    public static synchronized BaseBleManager getInstance() {
        if (instance == null) {
            instance = new BaseBleManager();
        }
        return instance;
    }

    public void setGattCallback(BleGattCallback callback) {
        mGattCallback = callback;
    }

    public synchronized void connect(Context context, String mac) {
        // With no adapter, connect returns without touching any existing connection for this MAC.
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if (adapter == null) {
            return;
        }
        // Reconnecting the same MAC closes the previous gatt and throws away its pending
        // operations, so no stale operation runs on the new connection.
        BluetoothGatt old = gatts.remove(mac);
        if (old != null) {
            old.close();
        }
        queues.put(mac, new LinkedList<Operation>());
        busy.put(mac, false);
        // getRemoteDevice accepts only the uppercase form that getAddress later returns in done,
        // so the callbacks look up these same keys.
        gatts.put(mac, adapter.getRemoteDevice(mac).connectGatt(context, false, bluetoothGattCallback));
    }

    public synchronized void disconnect(String mac) {
        BluetoothGatt gatt = gatts.get(mac);
        if (gatt != null) {
            // This only asks for the disconnect. The maps are cleared and the gatt closed later,
            // when the callback reports STATE_DISCONNECTED.
            gatt.disconnect();
        }
    }

    public void readCharacteristic(String mac, final UUID service, final UUID characteristic) {
        enqueue(mac, new Operation() {
            @Override
            public boolean start(BluetoothGatt gatt) {
                // find returns null until service discovery has filled the gatt, so next skips
                // operations queued before that instead of sending them.
                BluetoothGattCharacteristic c = find(gatt, service, characteristic);
                return c != null && gatt.readCharacteristic(c);
            }
        });
    }

    public void writeCharacteristic(String mac, final UUID service, final UUID characteristic, final byte[] value) {
        enqueue(mac, new Operation() {
            @Override
            public boolean start(BluetoothGatt gatt) {
                BluetoothGattCharacteristic c = find(gatt, service, characteristic);
                if (c == null) {
                    return false;
                }
                c.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                // The value is captured when the write is queued but set on the shared
                // characteristic object only at start, so two queued writes to one characteristic
                // don't overwrite each other.
                c.setValue(value);
                return gatt.writeCharacteristic(c);
            }
        });
    }

    public void writeDescriptor(String mac, final UUID service, final UUID characteristic, final UUID descriptor, final byte[] value) {
        enqueue(mac, new Operation() {
            @Override
            public boolean start(BluetoothGatt gatt) {
                BluetoothGattCharacteristic c = find(gatt, service, characteristic);
                BluetoothGattDescriptor d = c == null ? null : c.getDescriptor(descriptor);
                if (d == null) {
                    return false;
                }
                d.setValue(value);
                return gatt.writeDescriptor(d);
            }
        });
    }

    private static BluetoothGattCharacteristic find(BluetoothGatt gatt, UUID service, UUID characteristic) {
        BluetoothGattService s = gatt.getService(service);
        return s == null ? null : s.getCharacteristic(characteristic);
    }

    private void enqueue(String mac, Operation operation) {
        synchronized (this) {
            LinkedList<Operation> queue = queues.get(mac);
            // Operations for a MAC that was never connected, or whose disconnect already cleared
            // the maps, are dropped with no callback.
            if (queue == null || !gatts.containsKey(mac)) {
                return;
            }
            queue.add(operation);
            // The operation in flight will call done, and done picks this one up.
            if (busy.get(mac)) {
                return;
            }
        }
        // Called outside the lock, so start, which calls into BluetoothGatt, does not run while
        // holding it.
        next(mac);
    }

    /** Starts the queue's next operation, skipping those that can't start. */
    private void next(String mac) {
        while (true) {
            Operation operation;
            BluetoothGatt gatt;
            synchronized (this) {
                LinkedList<Operation> queue = queues.get(mac);
                gatt = gatts.get(mac);
                if (queue == null || gatt == null || queue.isEmpty()) {
                    busy.put(mac, false);
                    return;
                }
                // Marked busy before start, so an enqueue that runs during this call queues behind
                // instead of starting its own operation.
                busy.put(mac, true);
                operation = queue.removeFirst();
            }
            // On false no callback will come to call done, so the loop moves to the next operation
            // instead of stalling the queue. For example, a read of a missing characteristic is
            // dropped silently.
            if (operation.start(gatt)) {
                return;
            }
        }
    }

    private void done(BluetoothGatt gatt) {
        next(gatt.getDevice().getAddress());
    }

    private final BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                String mac = gatt.getDevice().getAddress();
                synchronized (BaseBleManager.this) {
                    // The identity check stops a late disconnect from a gatt that connect already
                    // replaced from wiping the new connection's entries.
                    if (gatts.get(mac) == gatt) {
                        gatts.remove(mac);
                        queues.remove(mac);
                        busy.remove(mac);
                    }
                }
                // Closed before the listener is told, so the listener receives a closed gatt whose
                // pending operations are gone, and connect must run again.
                gatt.close();
            }
            if (mGattCallback != null) {
                mGattCallback.onConnectionStateChange(gatt, status, newState);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (mGattCallback != null) {
                mGattCallback.onServicesDiscovered(gatt, status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (mGattCallback != null) {
                mGattCallback.onCharacteristicRead(gatt, characteristic, status);
            }
            // The event is forwarded first and the queue advances after, so work the listener
            // queues here runs behind the operations already waiting.
            done(gatt);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            // This overload copies the bytes into the characteristic and delegates, so listeners
            // read getValue and done runs only once per read.
            characteristic.setValue(value);
            onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (mGattCallback != null) {
                mGattCallback.onCharacteristicWrite(gatt, characteristic, status);
            }
            done(gatt);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (mGattCallback != null) {
                mGattCallback.onCharacteristicChanged(gatt, characteristic);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            // Notifications are not queued operations, so neither notification overload calls
            // done.
            characteristic.setValue(value);
            onCharacteristicChanged(gatt, characteristic);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (mGattCallback != null) {
                mGattCallback.onDescriptorRead(gatt, descriptor, status);
            }
            done(gatt);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (mGattCallback != null) {
                mGattCallback.onDescriptorWrite(gatt, descriptor, status);
            }
            done(gatt);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            if (mGattCallback != null) {
                // RSSI and MTU requests don't go through the queue, so neither callback calls
                // done. The RSSI status is not passed on.
                mGattCallback.onReadRemoteRssi(gatt, rssi);
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            if (mGattCallback != null) {
                mGattCallback.onMtuChanged(gatt, mtu, status);
            }
        }
    };
}
