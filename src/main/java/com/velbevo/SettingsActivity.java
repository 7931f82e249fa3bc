/*
 * Settings screen that binds two sliders and a switch to the default SharedPreferences and shows
 * app and SDK version labels. onCreate calls initUI, which loads stored values into the widgets
 * and attaches slider listeners that write the scan interval and camp-on threshold to preferences
 * as soon as a drag ends. The save menu item persists only the background-scan switch and marks
 * the current scan interval as the saved baseline. onBackPressed compares against that baseline
 * and, if the user discards, writes the baseline scan interval back. Slider positions are stored
 * as raw progress and converted to milliseconds or dBm through Util.
 */
package com.velbevo;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.velbevo.Utils.Util;

public class SettingsActivity extends AppCompatActivity {

    Toolbar toolbar;
    Context context;
    SharedPreferences sp;
    private SeekBar scanIntervalSlider, campOnSlider;
    private TextView scanIntervalText, campOnText;
    /**
     * Slider progress positions read from preferences in initUI, not the converted ms or dBm
     * values.
     */
    int campOnValue = 0, scanIntervalValue = 0;
    /**
     * oldScanIntervalValue is the scan-interval progress at load or at the last save, and
     * currentScanIntervalValue is the progress at the last slider release; a difference between
     * them means an unsaved scan-interval change.
     */
    private int oldScanIntervalValue = 0, currentScanIntervalValue = 0;
    private LinearLayout beaconStats;
    private Switch backgroundScanSwitch;

    /**
     * initUI must run before setSupportActionBar because it assigns the toolbar field; the version
     * label reads versionName from the app's own PackageInfo.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        context = this;

        sp = PreferenceManager.getDefaultSharedPreferences(context);

        initUI();

        PackageInfo pInfo = null;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String versionOfApp = pInfo.versionName;
        TextView appVersion = (TextView) findViewById(R.id.appVersion);
        appVersion.setText(versionOfApp);

        String versionOfSDK = "3.0.6";
        TextView sdkVersion = (TextView) findViewById(R.id.sdkVersion);
        sdkVersion.setText(versionOfSDK);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_settings, menu);
        return true;
    }

    /**
     * Save compares the switch with the stored background_scan flag (default true) and compares
     * the two scan-interval values. Only the switch needs writing here because the scan interval
     * was already written when the slider was released, so saving it just moves the baseline. Each
     * changed setting shows its own "Settings Saved" snackbar.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home)
            onBackPressed();
        else if (id == R.id.action_save) {
            boolean isChecked = backgroundScanSwitch.isChecked();
            boolean isBackgroundScanEnabled = sp.getBoolean("background_scan", true);
            if (isBackgroundScanEnabled == isChecked && oldScanIntervalValue == currentScanIntervalValue) {
                Util.snackBarOnUIThread("Settings not changed", this, "#2196f3");
            } else {
                if (isBackgroundScanEnabled != isChecked) {
                    sp.edit().putBoolean("background_scan", isChecked).apply();
                    Util.snackBarOnUIThread("Settings Saved", this, "#2196f3");
                }
                if (oldScanIntervalValue != currentScanIntervalValue) {
                    oldScanIntervalValue = currentScanIntervalValue;
                    Util.snackBarOnUIThread("Settings Saved", this, "#2196f3");
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Uses the same change test as save. On YES the stored scanInterval is reset to the baseline,
     * since a slider release already overwrote it; background_scan needs no reset because only
     * save writes it. NO leaves the activity open. Camp-on changes are not part of the test and
     * stay stored either way.
     */
    @Override
    public void onBackPressed() {
        boolean isChecked = backgroundScanSwitch.isChecked();
        boolean isBackgroundScanEnabled = sp.getBoolean("background_scan", true);
        if (isBackgroundScanEnabled == isChecked && oldScanIntervalValue == currentScanIntervalValue) {
            finish();
        } else {
            new AlertDialog.Builder(this)
                    .setTitle("Discard Changes")
                    .setMessage("Do you wish to exit without saving?")
                    .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            sp.edit().putInt("scanInterval", oldScanIntervalValue).apply();
                            finish();
                        }
                    })
                    .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // do nothing
                        }
                    })
                    .show();
        }
    }

    private void initUI() {
        toolbar = (Toolbar) findViewById(R.id.toolbar_settings);
        beaconStats = (LinearLayout) findViewById(R.id.beacon_stats);
        // The default progress 21 maps to 21 * 100 + 21 = 2121 ms through
        // Util.getScanIntervalValue.
        scanIntervalValue = sp.getInt("scanInterval", 21);
        try {
            // If the stored value is not an int, campOnValue keeps 0 for this screen and the key
            // is replaced with an int so later reads succeed.
            campOnValue = sp.getInt("campOnThreshold", 0);
        } catch (ClassCastException e) {
            // Stored value is not an int; overwrite it with an int value
            sp.edit().putInt("campOnThreshold", -75).apply();
        }
        campOnText = (TextView) findViewById(R.id.camp_on_text);
        scanIntervalText = (TextView) findViewById(R.id.scan_interval_text);
        campOnSlider = (SeekBar) findViewById(R.id.threshold_slider);
        scanIntervalSlider = (SeekBar) findViewById(R.id.scan_interval_slider);

        oldScanIntervalValue = scanIntervalValue;
        Log.i("Scan Interval = " , "" + oldScanIntervalValue);
        currentScanIntervalValue = oldScanIntervalValue;

        // Progress 0..99 gives 21..9921 ms, and progress 0..10 gives -85..-75 dBm.
        scanIntervalSlider.setMax(99);
        campOnSlider.setMax(10);

        scanIntervalSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int scanInterval = Util.getScanIntervalValue(progress);
                scanIntervalText.setText(String.format("%s ms", String.valueOf(scanInterval)));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The value is stored immediately on release, which is why onBackPressed restores
                // oldScanIntervalValue when changes are discarded.
                sp.edit().putInt("scanInterval", seekBar.getProgress()).apply();
                currentScanIntervalValue = seekBar.getProgress();
            }
        });

        campOnSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                int campOnThreshold = Util.getCampOnValue(progress);
                campOnText.setText(String.format("%s dBm", String.valueOf(campOnThreshold)));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Written on release with no baseline kept, so camp-on changes never count as
                // unsaved changes.
                sp.edit().putInt("campOnThreshold", seekBar.getProgress()).apply();
            }
        });

        // Listeners are attached first so setProgress updates the labels. The explicit setText
        // calls below also cover a progress of 0, where setProgress leaves the value unchanged and
        // no change callback runs.
        campOnSlider.setProgress(campOnValue);
        scanIntervalSlider.setProgress(scanIntervalValue);

        campOnText.setText(String.format("%s dBm", String.valueOf(Util.getCampOnValue(campOnValue))));
        scanIntervalText.setText(String.format("%s ms", String.valueOf(Util.getScanIntervalValue(scanIntervalValue))));

        backgroundScanSwitch = (Switch) findViewById(R.id.background_scan_switch);

        // The default of true matches the default used in the save and back checks.
        backgroundScanSwitch.setChecked(sp.getBoolean("background_scan", true));
    }
}
