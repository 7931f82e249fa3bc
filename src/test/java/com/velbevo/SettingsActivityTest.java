/*
 * Checks the settings screen's save and discard flow under Robolectric, without a server. snackbar
 * idles the main looper and returns the snackbar text or null when none is shown. slide changes a
 * slider's progress and then calls its listener's onStopTrackingTouch, as a finished drag would.
 * The single test saves no change, then a real change, then discards a later move through the back
 * dialog.
 */
package com.velbevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    static String snackbar(android.app.Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        TextView text = activity.findViewById(R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /** Moves a slider as a user does: the progress changes, then the touch ends. */
    static void slide(SeekBar slider, int progress) {
        slider.setProgress(progress);
        shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
    }

    @Test
    public void savesSaysNotChangedAndAsksBeforeDiscarding() {
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        // Both readings fit the interval text being progress × 100 + 21 ms: 21 shows 2121 and 40
        // shows 4021.
        assertEquals("-85 dBm", ((TextView) activity.findViewById(R.id.camp_on_text)).getText().toString());
        assertEquals("2121 ms", ((TextView) activity.findViewById(R.id.scan_interval_text)).getText().toString());

        // A slider let go where it was is no change.
        SeekBar interval = activity.findViewById(R.id.scan_interval_slider);
        // Progress 21 matches the shown 2121 ms, so letting go there changes nothing.
        slide(interval, 21);
        shadowOf(activity).clickMenuItem(R.id.action_save);
        assertEquals("Settings not changed", snackbar(activity));

        ((Switch) activity.findViewById(R.id.background_scan_switch)).setChecked(false);
        slide(interval, 40);
        assertEquals("4021 ms", ((TextView) activity.findViewById(R.id.scan_interval_text)).getText().toString());
        shadowOf(activity).clickMenuItem(R.id.action_save);
        assertEquals("Settings Saved", snackbar(activity));
        // The switch change is stored under background_scan with the save.
        assertFalse(sp.getBoolean("background_scan", true));

        // After the save, a new move is discarded back to the saved progress.
        slide(interval, 60);
        // Back with an unsaved move opens a confirm dialog; its positive button discards the move
        // and closes the screen.
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // scanInterval keeps the saved progress 40, not the discarded 60.
        assertEquals(40, sp.getInt("scanInterval", -1));
        assertEquals(true, activity.isFinishing());
    }
}
