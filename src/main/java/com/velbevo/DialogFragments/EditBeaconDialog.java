package com.velbevo.DialogFragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.velbevo.R;

/**
 * Tells the user that the beacon is connected and that its values can now be edited and saved.
 */
public class EditBeaconDialog extends DialogFragment {

    public static EditBeaconDialog newInstance() {
        return new EditBeaconDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.edit_beacon_title)
                .setMessage(R.string.edit_beacon_message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
