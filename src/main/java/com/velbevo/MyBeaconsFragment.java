/*
 * Shows the host activity's beacon list with a warning banner for missing internet, Bluetooth or
 * location access. The fragment keeps no copy of the beacons: it reads and sorts the activity's
 * combinedList, and the activity calls setBeaconAdapter each time it refills that list. Two Timers
 * drive it. One rechecks the warnings every 3 seconds from creation, and the other, started with
 * the first adapter, redraws the list every second. Both post their work to the UI thread and are
 * cancelled in onDetach. Tapping the banner or a beacon opens the matching settings, permission or
 * configuration screen.
 */
package com.velbevo;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.velbevo.Utils.Util;
import com.zensadex.velbevo.models.MBeacon;

import java.util.Collections;
import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;

public class MyBeaconsFragment extends Fragment {

    private LinearLayout warningContainer;
    protected ListView beaconList;
    private TextView warningText;
    private TextView warningTitle;
    private ImageView waringIcon;
    private TextView noBeaconsMessage;
    private BeaconConfigurationAdapter beaconAdapter;
    MyBeaconsActivity myBeaconsActivity;
    UpdateWarningState updateWarningState;
    UpdateList updateList;
    Timer timer, checker;
    boolean everythingEnabled = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        View rootView = inflater.inflate(R.layout.activity_my_beacons, container, false);
        // The host must be MyBeaconsActivity or this cast fails; the fragment reads that
        // activity's progress bar and combinedList directly.
        myBeaconsActivity = (MyBeaconsActivity) getActivity();
        initUI(rootView);
        handleWarningStates();
        updateWarningState = new UpdateWarningState();
        checker = new Timer();
        // The banner is set once right away, then the scheduled task first runs 1 second later and
        // repeats every 3 seconds until onDetach cancels it.
        checker.schedule(updateWarningState, 1000, 3000);
        return rootView;
    }

    private void initUI(View rootView) {
        warningContainer = (LinearLayout) rootView.findViewById(R.id.warning_container);
        beaconList = (ListView) rootView.findViewById(R.id.my_beacons_list);
        noBeaconsMessage = (TextView) rootView.findViewById(R.id.my_beacons_not_found);
        warningTitle = (TextView) rootView.findViewById(R.id.warning_header);
        warningText = (TextView) rootView.findViewById(R.id.warning_text);
        waringIcon = (ImageView) rootView.findViewById(R.id.warning_icon);

        warningContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The action is chosen by comparing the banner text with the string resources that
                // checkForWarning puts there, so both places must use the same strings.
                if (warningText.getText().equals(MyBeaconsFragment.this.getResources().getString(R.string.warning_enable_bluetooth))) {
                    myBeaconsActivity.enableBluetooth();
                } else if (warningText.getText().equals(MyBeaconsFragment.this.getResources().getString(R.string.warning_enable_location))) {
                    // For the location-services warning, a missing permission is requested first;
                    // once it is granted, the same tap opens the location settings instead.
                    if (!PermissionsManager.checkPermissionAccess(PermissionsManager.PERMISSION_LOCATION, MyBeaconsFragment.this.getActivity())) {
                        PermissionsManager.requestPermission(PermissionsManager.PERMISSION_LOCATION, MyBeaconsFragment.this.getActivity());
                    } else {
                        Util.openLocationSettings(getContext());
                    }
                } else if (warningText.getText().equals(MyBeaconsFragment.this.getResources().getString(R.string.warning_enable_location_for_app))) {
                    Util.requestLocationPermission(myBeaconsActivity);
                } else {
                    // Any other banner text, which here means the internet warning, opens the
                    // general system settings.
                    Intent settingsIntent = new Intent(Settings.ACTION_SETTINGS);
                    startActivityForResult(settingsIntent, 0);
                }

            }
        });

        beaconList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                MBeacon selectedBeacon = (MBeacon) parent.getItemAtPosition(position);
                // Only beacons in state "A" open configuration. When that screen returns result
                // code 1, the activity's result handler calls switchOrganization.
                if (selectedBeacon.getBeaconState().equals("A")) {
                    Intent gotoConfigActivity = new Intent(getContext(), BeaconConfigurationActivity.class);
                    gotoConfigActivity.putExtra("connectedBeacon", selectedBeacon);
                    getActivity().startActivityForResult(gotoConfigActivity, MyBeaconsActivity.OPEN_BEACON_CONFIGURATION);
                } else {
                    Util.snackBarOnUIThread("Please activate this beacon from the dashboard", myBeaconsActivity, null);
                }
            }
        });
    }

    public void handleWarningStates() {

        int warningState = checkForWarning();        // Check if all needed settings are enabled

        switch (warningState) {
            case -4: // Location permission not granted
                // The three blocking states only hide the spinner and leave the list as it was.
                myBeaconsActivity.progress.setVisibility(View.GONE);
                break;
            case -3: // Internet off
                myBeaconsActivity.progress.setVisibility(View.GONE);
                break;
            case -1: // Bluetooth off
                myBeaconsActivity.progress.setVisibility(View.GONE);
                break;
            // Code -2 (location services off) has no case of its own, so like 0 it sorts and shows
            // the list; the list is touched only after the activity has created it.
            default:
                if (myBeaconsActivity.combinedList != null) {
                    sortList();
                    setBeaconAdapter();
                }
                break;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cancelling stops both scheduled tasks once the fragment leaves its activity. A cancelled
        // Timer cannot be scheduled again, so the fields are cleared.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (checker != null) {
            checker.cancel();
            checker = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Checks for bluetooth, internet, location. Order of checking is important
     * to display the right warning
     * <p/>
     * Return values =
     * <p/>
     * 0 -> Everything is ON (bluetooth, internet, location on)
     * -1 -> Bluetooth is OFF
     * -2, -3 -> Location, internet is OFF.
     * -4 -> Location permission not granted for the app
     *
     * @return the warning state
     */
    private int checkForWarning() {

        // The checks run in the order internet, Bluetooth, location permission, location services,
        // and stop at the first that fails. For example, with both internet and Bluetooth off,
        // only the internet warning (-3) shows, and location services off gives -2.
        int warningState = 0;
        if (!Util.isInternetConnected()) {
            warningContainer.setVisibility(View.VISIBLE);
            warningTitle.setText(getResources().getText(R.string.title_warning_internet));
            warningText.setText(getResources().getText(R.string.warning_enable_internet));
            waringIcon.setImageResource(R.drawable.ic_wifi_disabled);
            warningState = -3;
        } else if (!Util.isBluetoothEnabled()) {
            warningContainer.setVisibility(View.VISIBLE);
            warningTitle.setText(getResources().getText(R.string.title_warning_bluetooth));
            warningText.setText(getResources().getText(R.string.warning_enable_bluetooth));
            waringIcon.setImageResource(R.drawable.ic_bluetooth_disabled);
            warningState = -1;
        } else if (Util.isLocationPermissionMissing(getActivity())) {
            warningContainer.setVisibility(View.VISIBLE);
            warningTitle.setText(getResources().getText(R.string.title_warning_location_permission_not_granted));
            warningText.setText(getResources().getText(R.string.warning_enable_location_for_app));
            waringIcon.setImageResource(R.drawable.ic_location_off);
            warningState = -4;
        } else if (!Util.isLocationEnabled()) {
            warningContainer.setVisibility(View.VISIBLE);
            warningTitle.setText(getResources().getText(R.string.title_warning_location));
            warningText.setText(getResources().getText(R.string.warning_enable_location));
            waringIcon.setImageResource(R.drawable.ic_location_off);
            warningState = -2;
        } else {
            warningContainer.setVisibility(View.GONE);
        }
        return warningState;
    }

    private void displayBeacons() {

        beaconList.setVisibility(View.GONE);
        noBeaconsMessage.setVisibility(View.GONE);
        // An empty or missing list shows the "no beacons" message only while everythingEnabled is
        // still true; after any timer check has found a warning, both views stay hidden.
        if (myBeaconsActivity.combinedList != null && myBeaconsActivity.combinedList.size() > 0) {
            beaconAdapter.notifyDataSetChanged();
            beaconList.setVisibility(View.VISIBLE);
        } else if (everythingEnabled) {
            noBeaconsMessage.setVisibility(View.VISIBLE);
            beaconList.setVisibility(View.GONE);
        }
    }

    void setBeaconAdapter() {
        // The adapter is built once around the activity's combinedList object. Because the
        // activity refills that same list in place, later calls only need displayBeacons to notify
        // it. The 1-second redraw timer starts with this first call.
        if (beaconAdapter == null) {
            beaconAdapter = new BeaconConfigurationAdapter(getActivity(), myBeaconsActivity.combinedList);
            beaconList.setAdapter(beaconAdapter);
            displayBeacons();
            timer = new Timer();
            updateList = new UpdateList();
            timer.schedule(updateList, 1000, 1000);
        } else {
            displayBeacons();
        }
    }

    protected void sortList() {
        Collections.sort(myBeaconsActivity.combinedList, new Comparator<MBeacon>() {
            @Override
            public int compare(MBeacon lhs, MBeacon rhs) {
                // Non-null beacons are ordered by name with compareTo and nulls go last, so [null,
                // B, A] sorts to [A, B, null].
                if (lhs == null && rhs == null) // 2 nulls
                    return 0;
                else if (lhs != null && rhs == null) // 1 null
                    return -1;
                else
                    return lhs == null && rhs != null ? 1 : lhs.getName().compareTo(rhs.getName());
            }
        });
    }

    private class UpdateList extends TimerTask {

        @Override
        public void run() {
            // Timer tasks run on a background thread, so the adapter is notified on the UI thread.
            myBeaconsActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (beaconAdapter != null)
                        beaconAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    private class UpdateWarningState extends TimerTask {
        @Override
        public void run() {
            myBeaconsActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // everythingEnabled only ever changes to false here, on the first check that
                    // finds a warning. A check posted before onDetach is skipped once detached.
                    if (isAdded() && checkForWarning() != 0)
                        everythingEnabled = false;
                }
            });
        }
    }
}
