/*
 * Builds the screen from the activity's connectedBeacon. It fills the transmit-power spinner and
 * both interval spinners, hides the interval spinner not matching activity.beaconType, and shows
 * the fixed details and the live readings. After that the activity drives it: populateSensorData
 * refreshes readings from any thread, toggleEditMode enables or disables the inputs, and
 * getChangedValues sends the name and selected positions back through setNewBeaconValues. Each
 * spinner's preselection matches the beacon's value against the first integer found in each label.
 */
package com.velbevo;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.zensadex.velbevo.models.MBeacon;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The beacon's details and live sensor data, and its name, transmit power and advertising
 * interval, which can be changed in edit mode. The beacon and its make come from
 * BeaconConfigurationActivity; the interval spinner shown is the one of that make.
 */
public class BeaconConfigurationActivityFragment extends Fragment {

    /**
     * Optional minus sign then digits; find() takes the first such run, so a label "-4 dBm" yields
     * -4 and "100 ms" yields 100.
     */
    private static final Pattern NUMBER = Pattern.compile("-?\\d+");

    // Spinner labels; the activity takes the saved values from the numbers in them.
    List<String> txSpinnerValues;
    List<String> advSpinnerValuesMinew;
    List<String> advSpinnerValuesSensoro;

    Spinner txPowerSpinner;
    Spinner adIntSpinnerMinew;
    Spinner adIntSpinnerSensoro;

    private EditText nameField;
    private TextView rssiText;
    private TextView batteryText;
    private TextView temperatureText;
    private boolean editMode = false;

    public BeaconConfigurationActivityFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_beacon_configuration, container, false);
        // The cast assumes the host is BeaconConfigurationActivity; any other host throws
        // ClassCastException.
        BeaconConfigurationActivity activity = (BeaconConfigurationActivity) getActivity();
        MBeacon beacon = activity.connectedBeacon;

        txSpinnerValues = Arrays.asList(getResources().getStringArray(R.array.tx_power_values));
        advSpinnerValuesMinew = Arrays.asList(getResources().getStringArray(R.array.adv_interval_values_minew));
        advSpinnerValuesSensoro = Arrays.asList(getResources().getStringArray(R.array.adv_interval_values_sensoro));
        // Both interval spinners get the same beacon value, so whichever one stays visible already
        // shows the current interval.
        txPowerSpinner = setUpSpinner(view, R.id.tx_power_spinner, txSpinnerValues, beacon.getTxPower());
        adIntSpinnerMinew = setUpSpinner(view, R.id.adv_interval_spinner_minew, advSpinnerValuesMinew,
                beacon.getAdvertisingInterval());
        adIntSpinnerSensoro = setUpSpinner(view, R.id.adv_interval_spinner_sensoro, advSpinnerValuesSensoro,
                beacon.getAdvertisingInterval());
        // Type 17 keeps the interval spinner built from the second interval array and hides the
        // other; any other type does the reverse.
        if (activity.beaconType == 17) {
            adIntSpinnerMinew.setVisibility(View.GONE);
        } else {
            adIntSpinnerSensoro.setVisibility(View.GONE);
        }

        ((TextView) view.findViewById(R.id.beacon_serial)).setText(getString(R.string.beacon_serial, beacon.getSerialNumber()));
        ((TextView) view.findViewById(R.id.beacon_uuid)).setText(getString(R.string.beacon_uuid, beacon.getBeaconUUID()));
        ((TextView) view.findViewById(R.id.beacon_major_minor)).setText(getString(R.string.beacon_major_minor,
                beacon.getMajor(), beacon.getMinor()));
        ((TextView) view.findViewById(R.id.beacon_place)).setText(getString(R.string.beacon_place, beacon.getPlaceName()));
        rssiText = (TextView) view.findViewById(R.id.beacon_rssi);
        batteryText = (TextView) view.findViewById(R.id.beacon_battery);
        temperatureText = (TextView) view.findViewById(R.id.beacon_temperature);
        nameField = (EditText) view.findViewById(R.id.beacon_name);
        nameField.setText(beacon.getName());

        // Applies the current editMode to the inputs just created, so they start disabled unless
        // edit mode is already on.
        showSensorData(beacon);
        setFieldsEnabled();
        return view;
    }

    /**
     * Shows a scanned reading of the beacon; it may be called from any thread.
     */
    void populateSensorData(final MBeacon beacon) {
        // Null once the fragment is detached; the reading is then dropped.
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Skips the update if the view was destroyed before the runnable ran, since
                    // the TextView fields still point at the old views.
                    if (getView() != null) {
                        showSensorData(beacon);
                    }
                }
            });
        }
    }

    /**
     * Enters edit mode, or leaves it when in it. Returns true when edit mode has just been entered.
     */
    boolean toggleEditMode() {
        // The flag flips first and the inputs are re-applied at once, so the UI never disagrees
        // with the returned state.
        editMode = !editMode;
        setFieldsEnabled();
        return editMode;
    }

    boolean isEditMode() {
        return editMode;
    }

    /**
     * Hands the name and the chosen spinner positions to the activity.
     */
    void getChangedValues() {
        BeaconConfigurationActivity activity = (BeaconConfigurationActivity) getActivity();
        // Must mirror the visibility test in onCreateView, or the saved interval would come from
        // the hidden spinner.
        Spinner adIntSpinner = activity.beaconType == 17 ? adIntSpinnerSensoro : adIntSpinnerMinew;
        // Passes list positions rather than numbers; position 0 is the first label of the matching
        // string array.
        activity.setNewBeaconValues(nameField.getText().toString(), txPowerSpinner.getSelectedItemPosition(),
                adIntSpinner.getSelectedItemPosition());
    }

    private void showSensorData(MBeacon beacon) {
        // Each value is formatted into its string resource; getString needs the fragment to be
        // attached.
        rssiText.setText(getString(R.string.beacon_rssi, beacon.getRSSI()));
        batteryText.setText(getString(R.string.beacon_battery, beacon.getBattery()));
        temperatureText.setText(getString(R.string.beacon_temperature, beacon.getTemperature()));
    }

    private void setFieldsEnabled() {
        // Null until onCreateView has run, for example when toggleEditMode is called first; the
        // spinners are assigned earlier in that method, so this one check covers them too.
        if (nameField != null) {
            nameField.setEnabled(editMode);
            txPowerSpinner.setEnabled(editMode);
            adIntSpinnerMinew.setEnabled(editMode);
            adIntSpinnerSensoro.setEnabled(editMode);
        }
    }

    /**
     * Fills a spinner with the labels and selects the one whose number is the beacon's value.
     */
    private Spinner setUpSpinner(View view, int id, List<String> labels, int value) {
        Spinner spinner = (Spinner) view.findViewById(id);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // Linear search where the first label whose first number equals the value wins; if none
        // matches, for example a value of 7 against labels 0, 4 and 8, the spinner keeps its
        // default position 0.
        for (int i = 0; i < labels.size(); i++) {
            Matcher m = NUMBER.matcher(labels.get(i));
            // Labels without any digit fail find() and are skipped.
            if (m.find() && Integer.parseInt(m.group()) == value) {
                spinner.setSelection(i);
                break;
            }
        }
        return spinner;
    }
}
