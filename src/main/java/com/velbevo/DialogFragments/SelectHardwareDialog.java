package com.velbevo.DialogFragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.velbevo.BeaconConfigurationActivity;
import com.velbevo.R;

/**
 * Asks for the hardware type of a beacon whose metadata has none (Constants.HardwareType, from 1),
 * then lets the activity go on as after a connection to a beacon of known type.
 */
public class SelectHardwareDialog extends DialogFragment {

    public static SelectHardwareDialog newInstance() {
        return new SelectHardwareDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.select_hardware_title)
                .setItems(R.array.hardware_types, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        BeaconConfigurationActivity activity = (BeaconConfigurationActivity) getActivity();
                        activity.hardwareType = which + 1;
                        activity.resetUISettings(true);
                    }
                })
                .create();
    }
}
