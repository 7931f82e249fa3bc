/*
 * Turns system Bluetooth adapter state broadcasts into power-on or power-off events for the state
 * listener registered on the MTCentralManager singleton.
 */
package com.melrelix.beaconplus.sdk.receivers;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melrelix.beaconplus.sdk.MTCentralManager;
import com.melrelix.beaconplus.sdk.enums.BluetoothState;
import com.melrelix.beaconplus.sdk.interfaces.OnBluetoothStateChangedListener;

/**
 * The receiver of receiving the bluetooth state
 */
public class BluetoothChangedReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
			// The adapter's current state is read rather than the broadcast's extras, so any state
			// other than fully on, including turning on, is reported as power off.
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

			if (adapter.isEnabled()){
				// The manager is looked up through the application context on each broadcast. When
				// no listener is set, the event is dropped.
				OnBluetoothStateChangedListener listener = MTCentralManager
						.getInstance(context.getApplicationContext())
						.getOnBluetoothStateChangedListener();
				if (listener != null) {
					listener.onStateChanged(BluetoothState.BluetoothStatePowerOn);
				}
			} else {
				OnBluetoothStateChangedListener listener = MTCentralManager
						.getInstance(context.getApplicationContext())
						.getOnBluetoothStateChangedListener();
				if (listener != null) {
					listener.onStateChanged(BluetoothState.BluetoothStatePowerOff);
				}
			}
		}
	}
}
