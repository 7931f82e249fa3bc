/*
 * Stand-in for the Sensoro beacon SDK, which can't be had: a connection to one Sensoro beacon. The
 * beacon checks the password (its hardware key) and keeps the interval, power and Eddystone URL
 * written to it; answers come on the main thread, as a Bluetooth link's would.
 */
package com.sensoro.beacon.kit;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sensoro.beacon.kit.connection.BeaconConfiguration;

public class SensoroBeaconConnectionV4 {
    private static final int WRONG_PASSWORD = 0x8500;
    private static final int NOT_CONNECTED = 0x8501;

    private final Beacon beacon;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BeaconConnectionCallback callback;
    private boolean connected;

    public SensoroBeaconConnectionV4(Context context, Beacon beacon) {
        this.beacon = beacon;
    }

    public void connect(final String password, final BeaconConnectionCallback callback) {
        this.callback = callback;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (beacon.password.equals(password)) {
                    connected = true;
                    callback.onConnectedSuccess(beacon);
                } else {
                    callback.onConnectedFailure(WRONG_PASSWORD);
                }
            }
        });
    }

    public void disconnect() {
        if (connected) {
            connected = false;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onDisconnected();
                }
            });
        }
    }

    public void writeBeaconConfiguration(final BeaconConfiguration configuration, final WriteCallback writeCallback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!connected) {
                    writeCallback.onWriteFailure(NOT_CONNECTED);
                    return;
                }
                if (configuration.getAdvertisingInterval() != null) {
                    beacon.advertisingInterval = configuration.getAdvertisingInterval();
                }
                if (configuration.getTransmitPower() != null) {
                    beacon.transmitPower = configuration.getTransmitPower();
                }
                if (configuration.getEddystoneURL() != null) {
                    beacon.eddystoneUrl = configuration.getEddystoneURL();
                }
                writeCallback.onWriteSuccess();
            }
        });
    }

    public interface BeaconConnectionCallback {
        void onConnectedSuccess(Beacon beacon);

        void onConnectedFailure(int code);

        void onDisconnected();
    }

    public interface WriteCallback {
        void onWriteFailure(int code);

        void onWriteSuccess();
    }
}
