/*
 * Checks through Robolectric's shadow of the default Bluetooth adapter that
 * BTUtils.isBluetoothEnabled follows the adapter, giving false when it is disabled and true when
 * enabled.
 */
package com.zensadex.velbevo.scanner.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BTUtilsTest {

    @Test
    public void bluetoothStateFollowsTheAdapter() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertFalse(BTUtils.isBluetoothEnabled());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        assertTrue(BTUtils.isBluetoothEnabled());
    }
}
