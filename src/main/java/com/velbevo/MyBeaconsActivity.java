package com.velbevo;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import com.velbevo.Utils.Util;
import com.zensadex.velbevo.Velbevo;
import com.zensadex.velbevo.DB.BeaconsDB;
import com.zensadex.velbevo.core.MSException;
import com.zensadex.velbevo.interfaces.BeaconScannerCallbacks;
import com.zensadex.velbevo.interfaces.MSErrorListener;
import com.zensadex.velbevo.interfaces.MSSyncListener;
import com.zensadex.velbevo.models.MBeacon;
import com.zensadex.velbevo.models.MRule;
import com.zensadex.velbevo.utils.MSConstants;

import java.util.ArrayList;

/**
 * Hosts MyBeaconsFragment and sets up the Velbevo SDK. It shows one list made from this
 * organization's beacons and the beacons seen by the scanner.
 */
public class MyBeaconsActivity extends BaseNavDrawerActivity {

    private static final int REQUEST_ENABLE_BT = 1;
    public static final int REQUEST_ENABLE_BT_FOR_CONFIG = 2;
    public static final int OPEN_BEACON_CONFIGURATION = 5;
    Context mContext;
    ProgressBar progress;
    private ArrayList<MBeacon> scannedBeacons = new ArrayList<>();
    private ArrayList<MBeacon> allBeacons = new ArrayList<>();
    /**
     * Set in every onCreate and returned by getInstance, so it refers to the most recently created
     * instance.
     */
    private static MyBeaconsActivity myBeaconsActivity;
    /**
     * Counts onFailure calls. setUpVelbevoSDK is called again only while the count is below 2.
     */
    private int sdkFaliureCount = 0;
    MyBeaconsFragment myBeaconsFragment;

    // Maintain a combined list of scanned and GET beacons
    ArrayList<MBeacon> combinedList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        myBeaconsActivity = this;

        progress = (ProgressBar) findViewById(R.id.nav_progress);
        progress.setVisibility(View.VISIBLE);
        myBeaconsFragment = new MyBeaconsFragment();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.frame_container, myBeaconsFragment);
        ft.commitAllowingStateLoss();
        setUpVelbevoSDK();
    }

    /**
     * app.skdInitialized is 0 until set up, 1 after a sync succeeds and 2 after one fails. The SDK
     * is initialized only while it is 0; the first failure's retry and onDestroy put it back to 0.
     */
    private void setUpVelbevoSDK() {
        final VelbevoApp app = (VelbevoApp) getApplicationContext();
        // Named anonymous class as we have to recursively call the function,
        // in case of a failure
        MSSyncListener msSyncListener = new MSSyncListener() {
            @Override
            public void onSuccess() {
                app.skdInitialized = 1;

                // If the beacon table is not updated yet, onSuccess runs again one second later.
                // There is no limit on how many times it retries. The flag is read before the
                // beacons, so a read made while the last page was still being stored is not taken
                // as the whole list; an organization with no beacons shows an empty list.
                boolean tableUpdated = BeaconsDB.isTableUpdated;
                allBeacons = Velbevo.getInstance().getAllBeacons(VelbevoApp.currentOrganization.getId());
                if (tableUpdated) {
                    updateCombinedList();
                    // Callbacks are registered before scanning starts, so the first scan results
                    // already reach scannedBeacons.
                    Velbevo.getInstance().setBeaconScannerCallbacks(new BeaconScannerCallbacks() {

                        @Override
                        public void onScannedBeacons(ArrayList<MBeacon> mBeacons) {

                            // clear existing scanned beacons
                            scannedBeacons.clear();
                            for (MBeacon mbeacon : mBeacons) {
                                // Beacons from other organizations are dropped, so the list only
                                // shows beacons of the current organization.
                                if (mbeacon.getOrganization() == VelbevoApp.currentOrganization.getId()) {
                                    scannedBeacons.add(mbeacon);
                                }
                            }
                            updateCombinedList();
                        }

                        @Override
                        public void onCampedBeacon(MBeacon mBeacon) {

                        }

                        @Override
                        public void onExitedBeacon(MBeacon mBeacon) {

                        }

                        @Override
                        public void onRuleTriggered(MRule mRule) {

                        }
                    });
                    Velbevo.getInstance().startScanningBeacons(new MSErrorListener() {
                        @Override
                        public void onError(MSException e) {
                        }
                    });
                } else {
                    // Tables not ready. Try again after 1 sec
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            onSuccess();
                        }
                    }, 1000);
                }
            }

            @Override
            public void onFailure(MSException mse) {
                sdkFaliureCount++;
                app.skdInitialized = 2;
                // 2 attempts; the flag goes back to 0 so that the retry initializes again
                if (sdkFaliureCount < 2) {
                    app.skdInitialized = 0;
                    setUpVelbevoSDK();
                }
            }
        };

        // Perform Velbevo initialization if app not already initalized
        if (app.skdInitialized == 0) {
            try {
                app.initVelbevo(msSyncListener);
            } catch (MSException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rebuilds combinedList: first the scanned beacons, then each organization beacon whose key is
     * not already present. Scanned {A}, all {A, B} gives [A (scanned copy, with the stored name),
     * B]. The list is cleared and refilled in place, never reassigned, once it exists.
     */
    private void updateCombinedList() {
        // The title count comes from allBeacons, not from combinedList, so beacons seen by the
        // scanner do not change it.
        setBeaconCount();
        if (combinedList == null)
            combinedList = new ArrayList<>();

        combinedList.clear();
        combinedList.addAll(scannedBeacons);
        for (MBeacon mBeacon : allBeacons) {
            boolean isFound = false;
            for (MBeacon cBeacon : combinedList) {
                if (cBeacon.getBeaconKey().equals(mBeacon.getBeaconKey())) {
                    isFound = true;
                    // The scan keeps the name it loaded when it started; a saved one is stored.
                    cBeacon.setName(mBeacon.getName());
                }
            }
            if (!isFound)
                combinedList.add(mBeacon);
        }
        //Set beacon adapter
        progress.setVisibility(View.GONE);
        myBeaconsFragment.setBeaconAdapter();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.my_beacons_menu, menu);
        return true;
    }

    public void enableBluetooth() {
        if (!Util.isBluetoothEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The cast assumes frame_container holds the MyBeaconsFragment added in onCreate.
        MyBeaconsFragment frag = ((MyBeaconsFragment) getSupportFragmentManager().findFragmentById(R.id.frame_container));
        // REQUEST_ENABLE_BT accepted, 101 and 0 recheck the warning banner. A cancelled Bluetooth
        // prompt for configuration shows a snackbar. Result 1 from configuration reloads the
        // organization's beacons.
        if (resultCode == RESULT_OK && requestCode == REQUEST_ENABLE_BT) {
            frag.handleWarningStates();
        } else if (resultCode == RESULT_CANCELED && requestCode == REQUEST_ENABLE_BT_FOR_CONFIG) {
            Util.snackBarOnUIThread("Enable Bluetooth to configure beacon", this, "#f44336");
        } else if (requestCode == OPEN_BEACON_CONFIGURATION && resultCode == 1) {
            switchOrganization();
        } else if (requestCode == MSConstants.REQUEST_LOCATION_PERMISSION) {
            frag.handleWarningStates();
        } else if (requestCode == 0) {
            frag.handleWarningStates();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Scanning runs only while the activity is visible: it starts here and stops in onStop. Both
     * check that the SDK instance exists.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (Velbevo.getInstance() != null) {
            Velbevo.getInstance().startScanningBeacons(new MSErrorListener() {
                @Override
                public void onError(MSException e) {
                }
            });
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (Velbevo.getInstance() != null) {
            Velbevo.getInstance().stopScanningBeacons(new MSErrorListener() {
                @Override
                public void onError(MSException e) {
                }
            });
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        VelbevoApp app = (VelbevoApp) getApplicationContext();
        // Resetting to 0 lets the next onCreate initialize the SDK again.
        if (app != null) {
            app.skdInitialized = 0;
        }
    }

    static protected MyBeaconsActivity getInstance() {
        return myBeaconsActivity;
    }

    public void switchOrganization() {
        // Reloads beacons for the now current organization and drops scans that belonged to the
        // previous one.
        allBeacons = Velbevo.getInstance().getAllBeacons(VelbevoApp.currentOrganization.getId());
        scannedBeacons.clear();
        progress.setVisibility(View.VISIBLE);
        updateCombinedList();
    }

    public void setBeaconCount() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // For example, with 3 beacons the title reads "My Beacons (3)".
            String newTitle = "My Beacons" + " (" + String.valueOf(allBeacons.size()) + ")";
            actionBar.setTitle(newTitle);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case MSConstants.REQUEST_LOCATION_PERMISSION:
                // Only a granted first result reruns the warning check and SDK setup. A denial
                // changes nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    myBeaconsFragment.handleWarningStates();
                    setUpVelbevoSDK();
                    progress.setVisibility(View.VISIBLE);
                }
                break;
        }
    }
}
