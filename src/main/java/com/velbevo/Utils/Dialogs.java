/*
 * Static dialog helper bound to BeaconConfigurationActivity: the factory-reset warning builds and
 * shows an AlertDialog whose yes button calls factoryResetBeacon, while no just dismisses it.
 */
package com.velbevo.Utils;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.velbevo.BeaconConfigurationActivity;
import com.velbevo.R;

public class Dialogs {

    /**
     * Warns before a factory reset; on yes the activity writes the defaults to the beacon.
     */
    public static void beaconResetWarningDialog(final BeaconConfigurationActivity activity) {
        // Shown at once and not returned, so callers cannot dismiss it later.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.reset_warning_title)
                .setMessage(R.string.reset_warning_message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        activity.factoryResetBeacon();
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }
}
