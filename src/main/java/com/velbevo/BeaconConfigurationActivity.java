/*
 * Lets a user view and rewrite one beacon's settings over a BLE connection. onNewIntent reloads
 * the beacon from the local beacons database, and its stored metadata supplies the hardware key
 * and type used to connect and write. The edit menu item drives a two-press cycle: the first press
 * connects behind a progress fragment, then the connection listener either opens the edit dialog
 * or rolls edit mode back; the second press collects the changed values and writes them. A
 * successful post stores the new values in the BEACONS table and sets the activity result to 1,
 * and factory reset reuses the same write path with preset spinner indices.
 */
package com.velbevo;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import com.velbevo.DialogFragments.EditBeaconDialog;
import com.velbevo.DialogFragments.SelectHardwareDialog;
import com.velbevo.Utils.Dialogs;
import com.velbevo.Utils.Util;
import com.zensadex.velbevo.BeaconConnection;
import com.zensadex.velbevo.Constants;
import com.zensadex.velbevo.Velbevo;
import com.zensadex.velbevo.DB.BeaconsDB;
import com.zensadex.velbevo.core.MSException;
import com.zensadex.velbevo.interfaces.BeaconConnectionListener;
import com.zensadex.velbevo.interfaces.SingleBeaconCallback;
import com.zensadex.velbevo.models.MBeacon;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the pending new values in fields between the edit press, the dialogs and the asynchronous
 * listener callbacks, so those fields are shared state across all of them.
 */
public class BeaconConfigurationActivity extends AppCompatActivity {

    /**
     * Assigned in onNewIntent, which onCreate calls before reading it, so every later method
     * assumes it is non-null.
     */
    MBeacon connectedBeacon;
    Context mContext;
    public ProgressFragment progressFragment;
    private MenuItem factoryReset;
    private MenuItem saveEdit;
    /**
     * Stay -1 until setNewBeaconValues runs; insertBeaconInDB stores whatever they hold at post
     * time.
     */
    int newAdvertisingInterval = -1;
    int newTransmitPower = -1;
    String newName;
    private VelbevoApp app;

    /**
     * Starts from the "hardwarekey" preference and is replaced by the metadata's "hardware_key"
     * when present; it is passed to connectToBeacon.
     */
    String hardwareKey;
    BeaconConfigurationActivityFragment beaconConfigurationActivityFragment;
    /**
     * Remains 0 unless the metadata has "hardware_type"; 0 makes a successful connection open
     * SelectHardwareDialog instead of the edit dialog.
     */
    public int hardwareType;

    /**
     * Set to 23 or 17 from the serial prefix; it picks which advertising-interval spinner list and
     * spinner are used.
     */
    int beaconType;

    /**
     * Spinner positions passed to writeToBeacon; -1 means no value has been chosen yet, which
     * beaconConfigurationChanged treats as "no change".
     */
    int newTxPIndex = -1;
    int newAdvIndex = -1;
    /**
     * True from the moment factoryResetBeacon's delayed task runs until a successful post; it
     * routes saveSettings to the reset call and lets back press exit without a prompt.
     */
    private boolean factoryResetPressed = false;

    String oldEddyStoneUrl;
    /**
     * Passed to setResult on every exit path; it becomes 1 only after a successful post.
     */
    int RESULT_CODE = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_beacon_configuration);
        mContext = this;

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_configuration_activity);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // On recreation the existing fragment is found by tag instead of adding a second one over
        // it.
        if (savedInstanceState == null) {
            beaconConfigurationActivityFragment = new BeaconConfigurationActivityFragment();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, beaconConfigurationActivityFragment, "BeaconConfigurationFragment")
                    .commit();
        } else {
            beaconConfigurationActivityFragment = (BeaconConfigurationActivityFragment) getSupportFragmentManager()
                    .findFragmentByTag("BeaconConfigurationFragment");
        }

        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Called directly so connectedBeacon is filled from the launch intent before the metadata
        // read below dereferences it.
        onNewIntent(getIntent());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        hardwareKey = prefs.getString("hardwarekey", null);

        // The key checks test the raw metadata text before parsing; e.g. meta
        // {"hardware_key":"k1","hardware_type":3} gives hardwareKey "k1" and hardwareType 3, while
        // meta without "hardware_type" leaves the type at 0. A JSONException only prints, keeping
        // the preference key.
        if (connectedBeacon.getBeaconMeta() != null) {
            try {
                JSONObject jObject = new JSONObject(connectedBeacon.getBeaconMeta());
                if (connectedBeacon.getBeaconMeta().contains("hardware_key")) {
                    hardwareKey = jObject.getString("hardware_key");
                } else {
                    hardwareKey = prefs.getString("hardwarekey", null);
                }
                if (connectedBeacon.getBeaconMeta().contains("hardware_type")) {
                    hardwareType = jObject.getInt("hardware_type");
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        app = (VelbevoApp) getApplicationContext();
        // One instance is reused for every add and remove, which is why each add or remove below
        // checks isAdded first.
        progressFragment = ProgressFragment.newInstance("");

        actionBar.setTitle(connectedBeacon.getName());

        // Scan results for this beacon's key refresh the fragment's sensor readouts; onDestroy
        // clears this registration.
        Velbevo.getInstance().setSingleBeaconCallback(connectedBeacon.getBeaconKey(), new SingleBeaconCallback() {
            @Override
            public void onBeaconScanned(MBeacon beacon) {
            beaconConfigurationActivityFragment.populateSensorData(beacon);}
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Expects the "connectedBeacon" extra; only its id and RSSI are used.
        MBeacon beacon = intent.getParcelableExtra("connectedBeacon");

        // Stored fields come from the database record, but the live RSSI comes from the parcel,
        // because the edit press tests signal strength.
        connectedBeacon = new MBeacon(BeaconsDB.getInstance(getApplicationContext()).getBeaconByID(beacon.getId()));
        connectedBeacon.setRSSI(beacon.getRSSI());

        // Example: serial "AC0142" gives 23; any other prefix gives 17.
        if (connectedBeacon.getSerialNumber().startsWith("AC")) {
            beaconType = 23;
        } else {
            beaconType = 17;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_beacon_configuration, menu);

        // Cached so the activity can later enable, disable or re-icon these items from callbacks.
        factoryReset = menu.findItem(R.id.action_reset);
        saveEdit = menu.findItem(R.id.action_edit);


        // enable the factoryReset button after fetching values from beacon
        factoryReset.setEnabled(false);

        // Without write access neither item is shown, so no edit or reset path can start.
        if (!Util.hasWriteAccess(getApplicationContext())) {
            saveEdit.setVisible(false);
            factoryReset.setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        boolean result;
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            onBackPressed();
            result = true;
        } else if (itemId == R.id.action_edit) {
            if (connectedBeacon == null) {
                Util.snackBarOnUIThread("Error connecting to Beacon", this, "#f44336");
            } else if (beaconConfigurationActivityFragment != null) {
                // toggleEditMode returns true when edit mode has just been entered; calling it
                // again leaves edit mode, which is how the weak-signal branch and
                // resetUISettings(false) back out.
                boolean editModeStatus = beaconConfigurationActivityFragment.toggleEditMode();
                if (editModeStatus) {
                    // An RSSI of 0 or at or below -85 refuses editing; e.g. -90 backs out of edit
                    // mode, -70 proceeds to connect.
                    if (connectedBeacon == null || connectedBeacon.getRSSI() == 0 || connectedBeacon.getRSSI() <= -85) {
                        beaconConfigurationActivityFragment.toggleEditMode();
                        Util.snackBarOnUIThread(mContext.getString(R.string.beacon_save_unavailable), this, "#f44336");
                    } else {
                        oldEddyStoneUrl = connectedBeacon.getEddystoneUrl();
                        // The progress fragment stays on screen until one of the listener
                        // callbacks removes it.
                        getSupportFragmentManager().beginTransaction().add(R.id.fragment_container,
                                progressFragment, "progressFragment")
                                .commit();
                        // Disabled so a second press cannot start a save before the connection
                        // completes; resetUISettings(true) re-enables it.
                        saveEdit.setEnabled(false);
                        BeaconConnection.connectToBeacon(mContext.getApplicationContext(),
                                beaconConnectionListener, connectedBeacon, hardwareKey);
                        // The save icon marks that the next press will write rather than connect.
                        item.setIcon(R.drawable.ic_save_white_36dp);
                    }
                } else {
                    // collect the changed values from the fragment and save them
                    if (!progressFragment.isAdded()) {
                        item.setIcon(R.drawable.ic_edit);
                        factoryReset.setEnabled(false);
                        // Runs before saveSettings(false), which decides from the new* fields
                        // whether there is anything to write.
                        beaconConfigurationActivityFragment.getChangedValues();
                        saveSettings(false);
                    }
                }
            } else {
                Util.snackBarOnUIThread("Please Wait..", this, "#ffffff");
            }
            result = super.onOptionsItemSelected(item);
        } else if (itemId == R.id.action_reset) {
            // Only shows the warning; the reset itself runs through factoryResetBeacon.
            Dialogs.beaconResetWarningDialog(this);
            result = super.onOptionsItemSelected(item);
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Keeps the spinner indices for writing and converts the matching labels to numbers for
     * comparison and storage, e.g. a label "-8 dBm" gives -8. Both indices must lie within the
     * fragment's lists.
     */
    public void setNewBeaconValues(String name, int txPowerIndex, int adIndex) {
        newName = name;
        newTxPIndex = txPowerIndex;
        newAdvIndex = adIndex;
        newTransmitPower = extractNum(beaconConfigurationActivityFragment.txSpinnerValues.get(txPowerIndex));
        // beaconType 17 reads advSpinnerValuesSensoro; every other type reads
        // advSpinnerValuesMinew.
        if (beaconType == 17) {
            newAdvertisingInterval = extractNum(beaconConfigurationActivityFragment.advSpinnerValuesSensoro.get(adIndex));
        } else {
            newAdvertisingInterval = extractNum(beaconConfigurationActivityFragment.advSpinnerValuesMinew.get(adIndex));
        }
    }

    @Override
    public void onBackPressed() {
        // While an operation is in progress the user must confirm before the connection is
        // dropped.
        if (progressFragment.isAdded()) {
            //progressFragment is visible at present
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
                    .setTitle("Confirm Exit")
                    .setMessage("Leave while the beacon is being configured?")
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        // The dialog is automatically dismissed when a dialog button is clicked.
                        public void onClick(DialogInterface dialog, int which) {
                            BeaconConnection.disconnectFromBeacon();
                            setResult(RESULT_CODE);
                            finish();
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            builder.show();
        } else {
            // In edit mode a connection may be open, so each exit below disconnects first.
            if (beaconConfigurationActivityFragment != null
                    && beaconConfigurationActivityFragment.isEditMode()) {
                // Refreshes the new* fields so the comparison below sees the latest edits.
                beaconConfigurationActivityFragment.getChangedValues();
                // After a factory reset the values were written deliberately, so no
                // unsaved-changes prompt is shown.
                if (factoryResetPressed) {
                    BeaconConnection.disconnectFromBeacon();
                    setResult(RESULT_CODE);
                    finish();
                    return;
                }
                if (beaconConfigurationChanged()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
                            .setTitle("Changes not saved")
                            .setMessage("Leave without saving configuration changes ?")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                // The dialog is automatically dismissed when a dialog button is clicked.
                                public void onClick(DialogInterface dialog, int which) {
                                    // Continue with back pressed operation
                                    BeaconConnection.disconnectFromBeacon();
                                    setResult(RESULT_CODE);
                                    finish();
                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                    builder.show();
                } else {
                    BeaconConnection.disconnectFromBeacon();
                    setResult(RESULT_CODE);
                    finish();
                }
            } else {
                // Not in edit mode, so there is no connection to close.
                setResult(RESULT_CODE);
                finish();
            }
        }

    }

    /**
     * Also reports success when called with false; e.g. ("Timeout", true) shows "Beacon
     * configuration failed. Timeout" in red, while ("Done", false) shows "Done" in white. Either
     * way it removes the progress fragment.
     */
    protected void notifyBeaconConfigurationFailure(String errorMessage, boolean isBeaconConfigFail) {
        String message = "", color = "#FFFFFF";
        if (isBeaconConfigFail) {
            message += "Beacon configuration failed";
            message += ". ";
            color = "#F44336";
        }

        message += errorMessage;
        Util.snackBarOnUIThread(message, this, color);

        if (progressFragment.isAdded()) {
            //progressFragment is visible at present
            getSupportFragmentManager()
                    .beginTransaction()
                    .remove(progressFragment)
                    .commit();
        }
    }

    //callback for ble connection to beacon
    BeaconConnectionListener beaconConnectionListener = new BeaconConnectionListener() {
        @Override
        public void onConnectionComplete(MSException error, BeaconConnectionListener.BeaconType connectedBeaconType) {
            //Connection Callback
            if (progressFragment.isAdded()) {
                //progressFragment is visible at present
                getSupportFragmentManager().beginTransaction().remove(progressFragment).commit();
            }

            if (error == null) {
                if (beaconConfigurationActivityFragment.isEditMode()) {
                    if (hardwareType == 0) {
                        if (progressFragment.isAdded()) {
                            //progressFragment is visible at present
                            getSupportFragmentManager()
                                    .beginTransaction()
                                    .remove(progressFragment)
                                    .commit();
                        }

                        FragmentManager fm = getSupportFragmentManager();
                        SelectHardwareDialog selectHardwareDialog = SelectHardwareDialog
                                .newInstance();

                        // Not cancelable, so the user must choose a hardware type before
                        // continuing.
                        selectHardwareDialog.setCancelable(false);

                        selectHardwareDialog.show(fm,
                                "Select Hardware Fragment");
                    } else {
                        resetUISettings(true);
                    }
                }

            } else {
                notifyBeaconConfigurationFailure(error.getErrorMessage(), true);
                resetUISettings(false);
            }
        }

        @Override
        public void onWriteComplete(MSException error, BeaconConnectionListener.BeaconType connectedBeaconType) {
            if (error != null) {
                notifyBeaconConfigurationFailure("Failed to configure beacon", true);
                if (progressFragment.isAdded()) {
                    //progressFragment is visible at present
                    getSupportFragmentManager().beginTransaction().remove(progressFragment).commit();
                }
                // Posted to the main looper so the menu icon changes on the UI thread whichever
                // thread delivers the callback.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        saveEdit.setIcon(R.drawable.ic_edit);
                    }
                });
            }
        }

        @Override
        public void onPostComplete(MSException e) {
            if (e == null) {
                try {
                    // No stored metadata, as onCreate allows, starts from an empty object.
                    JSONObject beaconMeta = new JSONObject(connectedBeacon.getBeaconMeta() == null
                            ? "{}" : connectedBeacon.getBeaconMeta());
                    // An existing "hardware_type" is kept, so a type chosen earlier is not
                    // overwritten.
                    if (!beaconMeta.has("hardware_type"))
                    beaconMeta.put("hardware_type", hardwareType);
                    connectedBeacon.setBeaconMeta(beaconMeta.toString());
                } catch (JSONException exp) {
                    exp.printStackTrace();
                }

                // The row takes its name, power and interval from the new* fields, so those must
                // be set before the write that led here.
                insertBeaconInDB(connectedBeacon);
                RESULT_CODE = 1;

                if (progressFragment.isAdded()) {
                    //progressFragment is visible at present
                    getSupportFragmentManager().beginTransaction().remove(progressFragment).commit();
                }
                notifyBeaconConfigurationFailure("Beacon successfully configured", false);
                // After a reset the spinners are moved to the default indices so the screen
                // matches what was written, then the flag is cleared.
                if (factoryResetPressed) {
                    beaconConfigurationActivityFragment.txPowerSpinner.setSelection(newTxPIndex);
                    // beaconType 23 uses the adIntSpinnerMinew spinner; any other type uses
                    // adIntSpinnerSensoro.
                    if (beaconType == 23) {
                        beaconConfigurationActivityFragment.adIntSpinnerMinew.setSelection(newAdvIndex);
                    } else {
                        beaconConfigurationActivityFragment.adIntSpinnerSensoro.setSelection(newAdvIndex);
                    }
                    factoryResetPressed = false;
                }
            } else {
                notifyBeaconConfigurationFailure(e.getErrorMessage(), true);
            }
        }
    };

    /**
     * False when any value is unset or all three equal the beacon's current values; e.g. same name
     * and power but interval 200 against a stored 100 gives true.
     */
    private boolean beaconConfigurationChanged() {
        if (
                newAdvIndex == -1 ||
                        newName == null ||
                        newTxPIndex == -1 ||
                        (newAdvertisingInterval == connectedBeacon.getAdvertisingInterval() &&
                                newName.equals(connectedBeacon.getName()) &&
                                newTransmitPower == connectedBeacon.getTxPower())
                ) {
            return false;
        } else {
            return true;
        }
    }

    public void factoryResetBeacon() {

        // Records an analytics event before the reset starts.
        app.getMyMixpanel().track("DA: factory reset", null);

        //Wait for 1 second before writing the default values.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The spinner indices of what the connections write: a Minew keychain 4 and 12
                // (-8 dBm, 4000 ms), a Minew type 5 beacon 7 and 1 (4 dBm, 200 ms), every other
                // beacon 4 and 1 (-8 dBm, 200 ms or Sensoro's 152.5 ms); the name is reset to the
                // serial number.
                if (beaconType == 23 && hardwareType == Constants.HardwareType.KEYCHAIN_BEACON) {
                    setNewBeaconValues(connectedBeacon.getSerialNumber(),
                            4, 12);
                } else if (beaconType == 23 && hardwareType == Constants.HardwareType.LONG_RANGE_BEACON) {
                    setNewBeaconValues(connectedBeacon.getSerialNumber(),
                            7, 1);
                } else {
                    setNewBeaconValues(connectedBeacon.getSerialNumber(),
                            4, 1);
                }
                // Leaves edit mode before writing, since the reset values do not come from the
                // fragment's fields.
                beaconConfigurationActivityFragment.toggleEditMode();
                saveEdit.setIcon(R.drawable.ic_edit);
                // Set before saveSettings so it takes the factory-reset branch instead of
                // writeToBeacon.
                factoryResetPressed = true;
                // forceWrite writes even when the defaults already equal the current values.
                saveSettings(true);

                //Remove the progress fragment.
                if (progressFragment.isAdded()) {
                    //progressFragment is visible at present
                    getSupportFragmentManager().beginTransaction().remove(progressFragment).commit();
                }
            }
        }, 1000);

    }

    /**
     * Unless forced, an unchanged configuration only shows a message and disconnects; otherwise
     * the progress fragment is shown and the write's result arrives through
     * beaconConnectionListener.
     */
    public void saveSettings(boolean forceWrite) {
        if (!beaconConfigurationChanged() && !forceWrite) {
            // The flag only changes the wording of the "nothing to write" message.
            if (factoryResetPressed) {
                Util.snackBarOnUIThread("Values already set to default", this, "#2196f3");
            } else {
                Util.snackBarOnUIThread("Values not changed", this, "#2196f3");
            }
            BeaconConnection.disconnectFromBeacon();
        } else {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.fragment_container, progressFragment, "progressFragment")
                    .commit();

            if (factoryResetPressed) {
                BeaconConnection.factoryResetBeacon(hardwareType);
            } else {
                BeaconConnection.writeToBeacon(newName, newTxPIndex, newAdvIndex, hardwareType);
            }
        }

        // The reset item stays disabled in both branches until a later successful connection
        // re-enables it.
        factoryReset.setEnabled(false);

    }

    /**
     * Replaces any row with the same ID because of CONFLICT_REPLACE. Name, power and interval come
     * from the new* fields, and the rest from the beacon.
     */
    private void insertBeaconInDB(MBeacon beacon) {
        SQLiteDatabase db = BeaconsDB.getInstance(mContext).getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("ID", beacon.getId());
        values.put("NAME", newName);
        // Every row written here gets this same fixed UUID string.
        values.put("UUID", "F94DBB23-2266-7822-3782-57BEAC0952AC");
        values.put("MAJOR", beacon.getMajor());
        values.put("MINOR", beacon.getMinor());
        values.put("LONG", beacon.getLongitude());
        values.put("LAT", beacon.getLatitude());
        values.put("ORG", beacon.getOrganization());
        values.put("PLACE", beacon.getPlaceId());
        values.put("EDDYURL", beacon.getEddystoneUrl());
        values.put("EDDYBID", beacon.getBID());
        values.put("EDDYNID", beacon.getNID());
        // Power and interval are stored as text, e.g. -8 becomes "-8".
        values.put("TXPOWER", String.valueOf(newTransmitPower));
        values.put("BATTERY", beacon.getBattery());
        values.put("ADV_INT", String.valueOf(newAdvertisingInterval));
        values.put("SNO", beacon.getSerialNumber());
        values.put("TEMP", beacon.getTemperature());
        values.put("KIT_TYPE", beacon.getKitType());
        values.put("META", beacon.getBeaconMeta());

        ArrayList<Integer> tags = beacon.getTagIDs();
        ArrayList<String> tag_names = beacon.getTags();
        StringBuilder tags_builder = new StringBuilder();
        StringBuilder tags_name_builder = new StringBuilder();
        // Joins ids and names by position, e.g. ids [3,7] with names ["a","b"] give "3,7" and
        // "a,b". An empty list gives empty strings, and the names list must be at least as long as
        // the ids list.
        for (int j = 0; j < tags.size(); j++) {
            if (j > 0) {
                tags_builder.append(",");
                tags_name_builder.append(",");
            }
            tags_builder.append(tags.get(j));
            tags_name_builder.append(tag_names.get(j));
        }
        values.put("TAGS", tags_builder.toString());
        values.put("TAG_NAMES", tags_name_builder.toString());
        values.put("STATE", beacon.getBeaconState());

        db.insertWithOnConflict("BEACONS", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        // Closes the handle taken from the shared database helper once the single insert is done.
        db.close();
    }

    /**
     * Always runs on the main looper. On success it removes the progress fragment, shows the edit
     * dialog and re-enables both items; on failure it restores the edit icon and calls
     * toggleEditMode to leave edit mode.
     */
    public void resetUISettings(final Boolean isSuccess) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (isSuccess) {
                    try {
                        if (progressFragment.isAdded()) {
                            getSupportFragmentManager().beginTransaction()
                                    .remove(progressFragment)
                                    .commit();
                        }

                        FragmentManager fm = getSupportFragmentManager();
                        EditBeaconDialog editBeaconDialog = EditBeaconDialog
                                .newInstance();

                        editBeaconDialog.show(fm, "Dialog Fragment");

                        saveEdit.setEnabled(true);
                        factoryReset
                                .setEnabled(true);
                    } catch (IllegalStateException ise) {
                        ise.printStackTrace();
                    }

                } else {
                    factoryReset.setEnabled(false);
                    saveEdit.setIcon(R.drawable.ic_edit).setEnabled(true);
                    beaconConfigurationActivityFragment.toggleEditMode();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Guarded because the singleton may be absent when the activity is destroyed.
        if (Velbevo.getInstance() != null) {
            // An empty key and a null callback stop scan results from reaching the fragment once
            // the activity is gone; a stopped one that comes back still gets them.
            Velbevo.getInstance().setSingleBeaconCallback("", null);
        }
    }

    /**
     * Returns the first optionally signed integer in the text, or 0 when there is none. For
     * example, "-8 dBm" gives -8, "152.5 ms" gives 152 because the match stops at the dot, and
     * "off" gives 0. A digit run too long for an int throws NumberFormatException.
     */
    private int extractNum(String str) {
        int ret;
        Pattern p = Pattern.compile("-?\\d+");  // the pattern to search for
        Matcher m = p.matcher(str);

        // if we find a match, get the group
        if (m.find()) {
            // we're only looking for one group, so get it
            String num = m.group();
            // now parse the string
            ret = Integer.parseInt(num);
        } else {
// there were no matches
            ret = 0;
        }
        return ret;
    }
}
