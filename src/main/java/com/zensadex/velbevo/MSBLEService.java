/*
 * Runs as an Android service that scans for Bluetooth LE beacons and keeps only iBeacon readings
 * with the configured UUID whose key is stored for the organisation. It turns their signal
 * readings into region, camp-on and exit events. Scanner callbacks pass readings through
 * getBeaconFromScanResult, then goActive and buildEventMap; under one lock, buildEventMap picks
 * the strongest beacon above the entry threshold, camps on it, and exits it when it weakens, goes
 * stale or every beacon is far. A main-looper runnable repeats every second, drops stale beacons
 * and switches to passive mode, which fires region exit once nothing has been ranged for the wait
 * duration. Events go to analytics, the rule processor, shared-preference facts and the
 * singleton's callbacks; onStartCommand calls init before startScan so the callbacks exist when
 * scanning begins.
 */
package com.zensadex.velbevo;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.zensadex.velbevo.DB.BeaconsDB;
import com.zensadex.velbevo.DB.MasterDBHelper;
import com.zensadex.velbevo.DB.NotificationsDB;
import com.zensadex.velbevo.DB.RuleBeaconCorrelation;
import com.zensadex.velbevo.DB.RulePlaceCorrelation;
import com.zensadex.velbevo.DB.WebhookDB;
import com.zensadex.velbevo.models.MBeacon;
import com.zensadex.velbevo.models.MSBeacon;
import com.zensadex.velbevo.models.MSRule;
import com.zensadex.velbevo.scanner.Beacon;
import com.zensadex.velbevo.scanner.VelbevoScanner;
import com.zensadex.velbevo.scanner.ScanCallbacks;
import com.zensadex.velbevo.scanner.ScannerException;
import com.zensadex.velbevo.utils.VelbevoValues;
import com.zensadex.velbevo.utils.MSConstants;
import com.zensadex.velbevo.utils.MSSharedPreference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The BLE service to scan, analyse and perform the Zensadex operations.
 */
public class MSBLEService extends Service {

    private static final String TAG = MSBLEService.class.getSimpleName();

    private final IBinder mBinder = new MSBLEServiceBinder();
    /**
     * Lock object held for the whole of buildEventMap, so one camping decision finishes before the
     * next one starts.
     */
    private final Object campingInProgress = new Object();
    /**
     * Gates the periodic passive check; it is set true at init when the adapter is already
     * enabled, and again on STATE_ON.
     */
    private boolean bluetoothStateOn = false;
    /**
     * Ensures the reload after BeaconsDB reports an updated table happens only once per service
     * instance.
     */
    private boolean ifAccountBeaconsPopulated = false;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Beacon currently camped on; exitBeacon and the region-exit path set it back to null.
     */
    private MSBeacon campedOnBeacon = null;
    /**
     * Key of the camped beacon; exitBeacon resets it to an empty string, and several checks treat
     * an empty key as "not camped".
     */
    private String campedOnBeaconKey;
    /**
     * Last beacon camped on; onExitRegion prefers it over lastRangedBeacon when it reports the
     * region exit.
     */
    private MSBeacon lastCampedOnBeacon;
    private MSBeacon lastRangedBeacon;
    private MSBeacon lastExitedBeacon;
    /**
     * Time of the last accepted reading; checkAndGoPassive compares it with the ranging wait
     * duration.
     */
    private long lastRanged;
    /**
     * Stays null until the first goActive call or a Bluetooth STATE_OFF, so init uses null to
     * detect its first run.
     */
    private ScanMode scanMode;
    /**
     * Account beacons seen recently, keyed by the scan result id; clearStaleBeacons removes
     * entries whose last reading is too old.
     */
    private HashMap<String, MSBeacon> rangedBeacons;
    /**
     * Every beacon stored for the organisation, keyed by beacon key; a scan id has to match one of
     * these keys to be accepted.
     */
    private HashMap<String, MSBeacon> accountBeacons;
    /**
     * Time of the last negative-RSSI reading for each key, used by clearStaleBeacons to expire
     * ranged beacons.
     */
    private HashMap<String, Long> mMSBeaconTimeMap;
    private MSRuleProcessor ruleProcessor;
    private MSAnalytics analytics;
    private String mRegionIdentifier;
    private MSBLEService mInstance;
    private Context mContext;
    /**
     * Holds the time the ranged broadcast was last refreshed, updated at most once per minimum
     * broadcast delay.
     */
    long sentLastRangedBroadcast = 0L;

    private VelbevoScanner velbevoScanner;
    private ScanCallbacks mScanCallBacks;

    private enum ScanMode {
        Passive(0),
        Active(1);

        private int value;

        ScanMode(int value) {
            this.value = value;
        }
    }

    /**
     * Creates an instance of the internal MSRuleProcessor or Analytics
     * based on the boolean value passed to analyticsEnabled and ruleProcessingEnabled
     */
    private void assignRuleProcessor() {
        // Both instances are created only while null, so repeated calls keep the existing
        // processor and analytics.
        if (isRuleProcessingEnabled() && ruleProcessor == null)
            ruleProcessor = new MSRuleProcessor(this);
        if (isAnalyticsEnabled() && analytics == null)
            analytics = new MSAnalytics(this);
    }

    /**
     * Returned from onBind so a bound client can call getService and reach this instance directly.
     */
    public class MSBLEServiceBinder extends Binder {
        public MSBLEService getService() {
            return MSBLEService.this;
        }
    }

    /**
     * Initializer for Zensadex android sdk.
     */
    public synchronized void init() {

        // The callbacks have to exist before startScan hands them to the scanner, which is why
        // onStartCommand calls init first.
        mScanCallBacks = new ScanCallbacks() {

            @Override
            public void onError(ScannerException e) {
            }

            @Override
            public void onBeaconProximity(Beacon result) {
                // Readings that are not account beacons come back null and are ignored; only
                // accepted readings keep the service active.
                MSBeacon beacon = getBeaconFromScanResult(result);
                if (beacon != null) {
                    // Only the proximity path records lastRangedBeacon, which is the region-exit
                    // fallback when nothing was camped.
                    lastRangedBeacon = beacon;
                    goActive(beacon.getId());
                    buildEventMap();
                }
            }

            @Override
            public void onScan(ArrayList<Beacon> results) {
                ArrayList<MSBeacon> beacons = new ArrayList<>();
                // Every reading is filtered, and each accepted reading also refreshes its RSSI and
                // timestamp as a side effect.
                for (Beacon result: results) {
                    MSBeacon beacon = getBeaconFromScanResult(result);
                    if (beacon != null) {
                        beacons.add(beacon);
                    }
                }
                if (beacons.size() > 0) {
                    // Only the first accepted beacon's id is passed, because goActive needs just
                    // one beacon to report a region entry.
                    goActive(beacons.get(0).getId());
                    buildEventMap();
                }
            }

            @Override
            public void onRegionEntry() {
            }

            @Override
            public void onRegionExit() {
            }
        };

        if (rangedBeacons == null) {
            rangedBeacons = new HashMap<>();
        }

        if (mMSBeaconTimeMap == null) {
            mMSBeaconTimeMap = new HashMap<>();
        }
        if (mRegionIdentifier == null) {
            mRegionIdentifier = MSSharedPreference.getString(this, MSConstants.REGION_IDENTIFIER, "");
        }
        // Only the first run finds scanMode null, so rule processor and analytics creation is
        // attempted once here.
        if (scanMode == null) {
            assignRuleProcessor();
        }

        // Starts the passive timer at init so the first check does not measure from time zero.
        if (lastRanged == 0) {
            lastRanged = System.currentTimeMillis();
        }

        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }

        if (mBluetoothAdapter != null) {
            if (mBluetoothAdapter.isEnabled()) bluetoothStateOn = true;
            // The runnable runs now and then again every second while the service runs.
            passiveCheckHandler.removeCallbacks(passiveCheckRunnable);
            passiveCheckRunnable.run();
        }
    }

    /**
     * Assign scan mode to active and send region enter event on action occurrence
     */
    private void goActive(int beaconID) {
        lastRanged = System.currentTimeMillis();
        // The entry logic runs only on the passive-to-active transition; later calls just refresh
        // lastRanged.
        if (scanMode != ScanMode.Active) {
            scanMode = ScanMode.Active;
            campedOnBeacon = null;
            // When an account beacon is seen, getBeaconFromScanResult has already put it into
            // rangedBeacons, so the entry event normally fires on the transition.
            if (rangedBeacons.size() > 0) {
                // The beacon is looked up by id in the database only to get its key; the ranged
                // instance fetched next carries the live RSSI used in the event.
                MSBeacon beacon = BeaconsDB.getInstance(mContext).getBeaconByID(beaconID);
                MSBeacon rangedBeacon = rangedBeacons.get(beacon.getBeaconKey());
                logEventsAndSendVelbevoBroadcast(MSConstants.EVENT_ENTERED_REGION, rangedBeacon);
                if (isRuleProcessingEnabled()) {
                    checkAndTriggerRulesByPlaces(MasterDBHelper.PLACES_ENTER, rangedBeacon);
                }
            }

        }
    }

    private void checkAndTriggerRulesByPlaces(int eventType, MSBeacon beacon) {
        // Fetches the place rules tied to this beacon id for the given enter or exit type and
        // hands them with the beacon to the rule processor.
        ArrayList<MSRule> ruleResults = RulePlaceCorrelation
                .getInstance(getApplicationContext())
                .getPlacesRuleByBeaconID(beacon.getId(), eventType);
        ruleProcessor.processRule(ruleResults, beacon);
    }

    /**
     * Assign scan mode to passive
     */
    private void checkAndGoPassive() {
        // Because the runnable checks every second, the switch comes at most about one second
        // after the wait duration has passed without an accepted reading.
        if (System.currentTimeMillis() - lastRanged > MSConstants.RANGING_WAIT_DURATION &&
                scanMode == ScanMode.Active) {
            scanMode = ScanMode.Passive;
            // Switching to Passive first means a second check cannot fire the region exit again
            // until goActive sets Active.
            onExitRegion();
        }
    }

    /**
     * Send event on region exit to sync data and log event and trigger rule
     */
    private void onExitRegion() {
        // Exits the camped beacon first so the beacon-exit event and rules come before the region
        // exit.
        if (campedOnBeacon != null &&
                campedOnBeacon.getBeaconKey().length() > 0) {
            exitBeacon(campedOnBeacon, null);
            campedOnBeacon = null;
        }
        // An empty key resets every ranged beacon, clearing any camped flags left over.
        campOnBeacon("");
        MSSharedPreference.setFactDict(this
                , "lastEvent"
                , MSRuleProcessor.MSEventType.MSEventTypeExitRegion.value);
        // Place-exit rules and the region-exit event both sit inside the analytics check, so they
        // run only while analytics is enabled.
        if (isAnalyticsEnabled()) {
            if (lastCampedOnBeacon != null) {
                if (isRuleProcessingEnabled()) {
                    checkAndTriggerRulesByPlaces(MasterDBHelper.PLACES_EXIT, lastCampedOnBeacon);
                }
                logEventsAndSendVelbevoBroadcast(MSConstants.EVENT_EXITED_REGION, lastCampedOnBeacon);
            } else if (lastRangedBeacon != null) {
                if (isRuleProcessingEnabled()) {
                    checkAndTriggerRulesByPlaces(MasterDBHelper.PLACES_EXIT, lastRangedBeacon);
                }
                logEventsAndSendVelbevoBroadcast(MSConstants.EVENT_EXITED_REGION, lastRangedBeacon);
            }
        }
    }

    private boolean isRuleProcessingEnabled() {
        return VelbevoValues.ruleProcessingEnabled;
    }

    private boolean isAnalyticsEnabled() {
        return VelbevoValues.analyticsEnabled;
    }

    /**
     * Returns null whenever analytics is disabled, so every caller checks for null before logging.
     */
    private MSAnalytics getAnalytics() {
        if (!isAnalyticsEnabled()) {
            return null;
        }

        if (analytics == null) {
            analytics = new MSAnalytics(this);
        }

        return analytics;
    }

    /**
     * Creates a MSBeacon from received scan results based on the beacon UUID and returns
     * it after adding RSSI value to it
     *
     * @param result scan result received
     * @return MSBeacon if the beacon belongs to the account otherwise null
     */
    private MSBeacon getBeaconFromScanResult(Beacon result) {
        MSBeacon beacon = null;
        // Non-iBeacon readings and any other UUID are rejected before any map is touched.
        if (result == null || !result.isIBeacon() || !result.getUuidString().equals(MSConstants.UUID)) {
            return beacon;
        }
        String key = result.getId();
        beacon = rangedBeacons.get(key);

        // Reloads from the database when the account map is missing or empty, so beacons stored
        // after start can still match.
        if (accountBeacons == null || accountBeacons.size() == 0) {
            populateAccountBeacons();
        }

        // Forces one extra reload the first time the database table is flagged as updated, even if
        // the map is already filled.
        if (!ifAccountBeaconsPopulated && BeaconsDB.isTableUpdated) {
            ifAccountBeaconsPopulated = true;
            populateAccountBeacons();
        }

        // A beacon enters rangedBeacons on its first accepted reading, and the same object is
        // reused for later readings.
        if (beacon == null && accountBeacons != null && accountBeacons.containsKey(key)) {
            beacon = accountBeacons.get(key);
            rangedBeacons.put(key, beacon);
        }

        // Only negative RSSI readings update the beacon and its timestamp; a zero or positive
        // reading returns the beacon unchanged, and it can go stale.
        if (beacon != null && result.getRssi() < 0) {
            if (result.isEddystone()) {
                beacon.setBattery(result.getBatteryPercentage());
                beacon.setTemperature(result.getTemperature());
                beacon.setDistance(result.calculateDistance());
                beacon.setTxPower(result.getEddyStoneTxPower());
                beacon.setAdvertisingInterval(parseAdInterval(result.getTransmissionInterval()));
                beacon.setEddystoneUrl(result.getUrl());
                beacon.setEddystoneEnabled(true);
            }
            beacon.setIBeaconEnabled(true);

            // The single-beacon callback fires when this beacon's key matches the requested key,
            // ignoring case, and a callback is set.
            if (beacon.getBeaconKey().equalsIgnoreCase(Velbevo.getInstance().singleBeaconCallbackKey) &&
                    Velbevo.getInstance().singleBeaconCallback != null) {
                Velbevo.getInstance().singleBeaconCallback.onBeaconScanned(new MBeacon(beacon));
            }
            // The camped beacon's reading gets the bias added, so a rival must beat it by more
            // than the bias. With a bias of 5, a camped raw -70 is stored as -65 and still beats a
            // rival at -67.
            if (campedOnBeacon != null && campedOnBeacon.getBeaconKey().equalsIgnoreCase(beacon.getBeaconKey())) {
                beacon.setRSSI(result.getRssi() + Velbevo.getInstance().bias);
            } else {
                beacon.setRSSI(result.getRssi());
            }
            // Stamps the reading time that clearStaleBeacons checks against the cache duration.
            mMSBeaconTimeMap.put(key, System.currentTimeMillis());
        }
        return beacon;
    }

    /**
     * Snaps a measured interval to the nearest of ten configured values, cutting halfway between
     * neighbours. With neighbours 100 and 200 the cut is 150, so 149 maps to 100 and 150 maps to
     * 200. Negative input returns 0; anything above the last midpoint maps to the tenth value.
     */
    private int parseAdInterval(int transmissionInterval) {
        int adInterval = 0;
        if (transmissionInterval >= 0) {
            // The resource array must hold at least ten values in ascending order for the midpoint
            // chain to work.
            int[] advSpinnerValues = getResources().getIntArray(R.array.transmission_interval_values);

            if (transmissionInterval < (advSpinnerValues[0] + advSpinnerValues[1]) / 2) {
                adInterval = advSpinnerValues[0];
            } else if (transmissionInterval < (advSpinnerValues[1] + advSpinnerValues[2]) / 2) {
                adInterval = advSpinnerValues[1];
            } else if (transmissionInterval < (advSpinnerValues[2] + advSpinnerValues[3]) / 2) {
                adInterval = advSpinnerValues[2];
            } else if (transmissionInterval < (advSpinnerValues[3] + advSpinnerValues[4]) / 2) {
                adInterval = advSpinnerValues[3];
            } else if (transmissionInterval < (advSpinnerValues[4] + advSpinnerValues[5]) / 2) {
                adInterval = advSpinnerValues[4];
            } else if (transmissionInterval < (advSpinnerValues[5] + advSpinnerValues[6]) / 2) {
                adInterval = advSpinnerValues[5];
            } else if (transmissionInterval < (advSpinnerValues[6] + advSpinnerValues[7]) / 2) {
                adInterval = advSpinnerValues[6];
            } else if (transmissionInterval < (advSpinnerValues[7] + advSpinnerValues[8]) / 2) {
                adInterval = advSpinnerValues[7];
            } else if (transmissionInterval < (advSpinnerValues[8] + advSpinnerValues[9]) / 2) {
                adInterval = advSpinnerValues[8];
            } else {
                adInterval = advSpinnerValues[9];
            }
        }

        return adInterval;
    }

    /**
     * Sends camped or exited beacon broadcasts based on the BLE scan result of the BLE device rssi value
     * Build event map manages the state of the broadcast event
     */
    private void buildEventMap() {
        synchronized (campingInProgress) {

            // The running best starts at the entry threshold, so only beacons stronger than the
            // threshold can become the closest.
            int globalMaxRssi = MSConstants.RSSI_ENTRY_THRESHOLD;
            int globalMinRssi = -5;
            String closestBeaconKey = "";
            boolean beaconsFar = true;

            /* Clear beacons from ranged beacons which aren't seen for last x secs */
            clearStaleBeacons();

            ArrayList<MSBeacon> rangedBeaconList = new ArrayList<>(rangedBeacons.values());
            logEventsAndSendVelbevoBroadcast(MSConstants.EVENT_RANGED_BEACON, rangedBeaconList, null);

            for (Map.Entry<String, MSBeacon> entry : rangedBeacons.entrySet()) {

                String beaconKey = entry.getKey();
                MSBeacon beacon = rangedBeacons.get(beaconKey);
                // When the camped key is no longer ranged, the camped beacon is exited; exitBeacon
                // nulls campedOnBeacon, so this fires once per pass.
                if (rangedBeacons.get(campedOnBeaconKey) == null && campedOnBeacon != null) {
                    exitBeacon(campedOnBeacon, rangedBeaconList);
                }

                int campOnRSSI = -5;
                if (campedOnBeacon != null) {
                    campOnRSSI = campedOnBeacon.getRSSI();
                }

                // A beacon qualifies if its reading is non-zero, beats the running best, and
                // either lies below -5 or is stronger than the camped beacon's biased reading.
                // With nothing camped, campOnRSSI stays -5, so only the first alternative can
                // match.
                if (beacon.getRSSI() != 0 &&
                        beacon.getRSSI() > globalMaxRssi &&
                        (beacon.getRSSI() < globalMinRssi ||
                                beacon.getRSSI() > campOnRSSI)) {
                    globalMaxRssi = beacon.getRSSI();
                    closestBeaconKey = beaconKey;

                }

                // beaconsFar stays true only if no ranged beacon is near, and it also stays true
                // when the map is empty.
                if (!beacon.isFar()) beaconsFar = false;
            }

            // A different beacon that clears the entry threshold causes the camped beacon to be
            // exited, so the block below camps on the new one in the same pass.
            if (campedOnBeacon != null
                    && !campedOnBeacon.getBeaconKey().equalsIgnoreCase(closestBeaconKey)
                    && globalMaxRssi > MSConstants.RSSI_ENTRY_THRESHOLD) {
                exitBeacon(campedOnBeacon, rangedBeaconList);
            }

            if (campedOnBeacon == null) {
                if (globalMaxRssi > MSConstants.RSSI_ENTRY_THRESHOLD) {
                    campedOnBeacon = rangedBeacons.get(closestBeaconKey);
                    lastCampedOnBeacon = campedOnBeacon;
                    campedOnBeaconKey = closestBeaconKey;
                    campOnBeacon(campedOnBeaconKey);
                    // The key is empty when no candidate was found, so camp events and callbacks
                    // fire only for a real beacon.
                    if (campedOnBeaconKey.length() > 0) {
                        logEventsAndSendVelbevoBroadcast(MSConstants.EVENT_CAMPED_BEACON, rangedBeaconList,
                                rangedBeacons.get(closestBeaconKey));

                        // Rules run after the camp-on broadcast, and they read the facts that
                        // handleRuleEvents stores for this beacon.
                        handleRuleEvents(MSConstants.EVENT_CAMPED_BEACON, rangedBeacons.get(closestBeaconKey));
                        if (Velbevo.getInstance().beaconScannerCallbacks != null) {
                            Velbevo.getInstance().beaconScannerCallbacks.onCampedBeacon(new MBeacon(rangedBeacons.get(closestBeaconKey)));
                        }
                    }
                }
            } else {
                if (campedOnBeaconKey.length() != 0) {
                    // The bias added at read time is subtracted here, so the raw reading is
                    // tested. With a bias of 5, a raw -80 is stored as -75, and -80 is compared
                    // with the exit threshold.
                    if (rangedBeacons.get(campedOnBeaconKey).getRSSI() - Velbevo.getInstance().bias < MSConstants.RSSI_EXIT_THRESHOLD) {
                        if (campedOnBeaconKey.length() > 0) {
                            exitBeacon(campedOnBeacon, rangedBeaconList);
                        }
                        campOnBeacon("");
                    }
                }
            }

            // When every remaining beacon reports far, the camped beacon is dropped even though it
            // is still ranged.
            if (beaconsFar) {
                if (campedOnBeaconKey != null && campedOnBeaconKey.length() > 0) {
                    exitBeacon(campedOnBeacon, rangedBeaconList);
                    campedOnBeacon = null;
                    campOnBeacon("");
                }
            }
        }
    }

    /**
     * Send event on beacon exit to sync data and send event for trigger rule
     */
    private void exitBeacon(MSBeacon beacon, ArrayList<MSBeacon> rangedBeacons) {
        // The exit is logged and its rules run before the beacon is reset, so both see the
        // beacon's last RSSI and place.
        logEventsAndSendVelbevoBroadcast(MSConstants.EVENT_EXITED_BEACON, rangedBeacons, beacon);
        handleRuleEvents(MSConstants.EVENT_EXITED_BEACON, beacon);
        if (beacon != null)
            beacon.reset();
        campedOnBeacon = null;
        // The key becomes empty rather than null, which the length checks elsewhere read as "not
        // camped".
        campedOnBeaconKey = "";
    }

    /**
     * Clears the beacon if the beacon's timestamp does not exist in 10 seconds
     */
    private void clearStaleBeacons() {

        // Entries in the time map are never removed, so an expired key is matched again on later
        // passes; removing a key that is already gone from rangedBeacons does nothing.
        for (Map.Entry<String, Long> entry : mMSBeaconTimeMap.entrySet()) {
            int beaconCacheDuration = MSConstants.BEACON_CACHE_DURATION;

            if (System.currentTimeMillis() - entry.getValue() > beaconCacheDuration) {

                String key = entry.getKey();

                // A stale camped beacon is exited before it is removed, so its exit event still
                // has the beacon object.
                if (campedOnBeacon != null && campedOnBeacon.getBeaconKey().equals(key)) {

                    exitBeacon(campedOnBeacon, null);
                    campedOnBeacon = null;
                    campOnBeacon("");
                }

                // When this is the only ranged beacon, it is remembered as lastExitedBeacon,
                // looked up by its key upper-cased.
                if (rangedBeacons.size() == 1) {

                    String lastBeaconKey = rangedBeacons.keySet().toArray()[0].toString().toUpperCase();
                    lastExitedBeacon = rangedBeacons.get(lastBeaconKey);
                }

                rangedBeacons.remove(key);
            }
        }
    }

    /**
     * check and perform camped on or exited beacon on occurrence of any trigger or notifications
     *
     * @param eventType the type of event to be performed
     * @param beacon    the beacon which is in range with mobile device
     */
    private void handleRuleEvents(String eventType, MSBeacon beacon) {
        ArrayList<MSRule> rules;
        switch (eventType) {
            case MSConstants.EVENT_CAMPED_BEACON:
                // These facts record the camped beacon's key, id and camp-on time; the exit path
                // reads nearbeaconid and lastCamponDate back from them.
                MSSharedPreference.setFactDict(this
                        , "nearbeacon"
                        , beacon.getBeaconKey());
                MSSharedPreference.setFactDict(this
                        , "nearbeaconid"
                        , beacon.getId());
                MSSharedPreference.setFactDict(this
                        , "lastCamponDate"
                        , System.currentTimeMillis());

                if (isRuleProcessingEnabled()) {
                    MSSharedPreference.setFactDict(this
                            , "lastEvent"
                            , MSRuleProcessor.MSEventType.MSEventTypeCampOn.value);
                    rules = RuleBeaconCorrelation.getInstance(mContext)
                            .getRulesByBeaconID(beacon.getId(), MSRuleProcessor.MSEventType.MSEventTypeCampOn.value);

                    // Rules attached to each of the beacon's tag ids are added to the beacon's own
                    // camp-on rules, using the same lookup with the tag id.
                    for (Integer tag : beacon.getTagIDs()) {
                        rules.addAll(RuleBeaconCorrelation.getInstance(mContext)
                                .getRulesByBeaconID(tag, MSRuleProcessor.MSEventType.MSEventTypeCampOn.value));
                    }

                    ruleProcessor.processRule(rules, beacon);
                }
                break;
            case MSConstants.EVENT_EXITED_BEACON:
                if (isRuleProcessingEnabled()) {
                    MSSharedPreference.setFactDict(this
                            , "lastEvent"
                            , MSRuleProcessor.MSEventType.MSEventTypeExitBeacon.value);

                    // Pending dwell-time triggers of the exited beacon are cancelled.
                    ArrayList<Handler> handlerArray = ruleProcessor.getHandlerArray();

                    // Removing every callback and message from each handler, then clearing the
                    // array, stops all delayed rule work still pending.
                    for (int i = 0; i < handlerArray.size(); i++) {
                        handlerArray.get(i).removeCallbacksAndMessages(null);
                    }
                    ruleProcessor.clearHandlerArray();
                    // Exit rules are looked up by the id stored at camp-on, falling back to 0 when
                    // none was stored.
                    int beaconID = MSSharedPreference.getFactDict(mContext, "nearbeaconid", 0);
                    rules = RuleBeaconCorrelation.getInstance(mContext)
                            .getRulesByBeaconID(beaconID, MSRuleProcessor.MSEventType.MSEventTypeExitBeacon.value);
                    ruleProcessor.processRule(rules, beacon);
                }
                break;
            case MSConstants.EVENT_RANGED_BEACON:
                break;
        }
    }

    /**
     * Builds a ruleTriggered analytics event from the beacon's RSSI, place and key and from the
     * rule as JSON. A notification action or a webhook action is listed only when its id is
     * non-zero.
     */
    void logTrigger(MSRule rule, MSBeacon beacon) {

        HashMap<String, String> eventDict = new HashMap<>();
        eventDict.put("rssi", String.valueOf(beacon.getRSSI()));
        eventDict.put("placeId", String.valueOf(beacon.getPlaceId()));
        eventDict.put("onBeacon", beacon.getBeaconKey().toLowerCase());
        try {
            JSONObject ruleObject = new JSONObject();
            ruleObject.put("id", String.valueOf(rule.getId()));
            ruleObject.put("name", rule.getName());

            JSONArray actions = new JSONArray();

            if (rule.getNotification() != 0) {
                JSONObject notification = new JSONObject();
                notification.put("name", NotificationsDB.getInstance(getApplicationContext())
                        .getNotificationsByID(rule.getNotification()).getTitle());
                notification.put("id", String.valueOf(rule.getNotification()));
                notification.put("type", "notification");
                actions.put(notification);
            }

            if (rule.getWebhook() != 0) {
                JSONObject webhook = new JSONObject();
                webhook.put("name", WebhookDB.getInstance(getApplicationContext())
                        .getWebhookByID(rule.getWebhook()).getName());
                webhook.put("id", String.valueOf(rule.getWebhook()));
                webhook.put("type", "webhook");
                actions.put(webhook);
            }

            ruleObject.put("actions", actions);
            eventDict.put("rule", ruleObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (getAnalytics() != null) getAnalytics().logEvent("ruleTriggered", eventDict, beacon);
    }

    /**
     * Update beacon to last camped on beacon by passing beacon key to it
     *
     * @param beaconKey the last camped on beacon
     */
    private void campOnBeacon(String beaconKey) {
        // A null or empty ranged map makes this a no-op.
        if (rangedBeacons != null && rangedBeacons.size() > 0) {
            for (String key : rangedBeacons.keySet()) {
                MSBeacon beacon = rangedBeacons.get(key);

                // An empty key resets every ranged beacon; otherwise only the beacon whose key
                // matches exactly, case included, is flagged as camped.
                if (beaconKey.length() == 0) {
                    beacon.reset();
                } else {
                    if (key.equals(beaconKey)) {
                        beacon.setIsCampedOn(true);
                    } else {
                        beacon.setIsCampedOn(false);
                    }
                }
            }
        }
    }

    /**
     * Log the event for event type and broadcasts them
     *
     * @param eventType     the type of event to log
     * @param rangedBeacons the beacon which is in range with mobile device
     * @param beacon        the beacon which is camped with mobile device
     */
    private void logEventsAndSendVelbevoBroadcast(String eventType, ArrayList<MSBeacon> rangedBeacons, MSBeacon beacon) {

        switch (eventType) {
            case MSConstants.EVENT_RANGED_BEACON:

                // The timestamp is refreshed at most once per minimum delay, but the callback
                // below runs on every call regardless of it.
                if (System.currentTimeMillis() - sentLastRangedBroadcast > MSConstants.MIN_BROADCAST_DELAY) {
                    sentLastRangedBroadcast = System.currentTimeMillis();
                }

                if (Velbevo.getInstance().beaconScannerCallbacks != null) {
                    ArrayList<MBeacon> beacons = new ArrayList<>();
                    // Each ranged beacon is wrapped in a new MBeacon before it is handed to the
                    // callback.
                    for (MSBeacon b : rangedBeacons) {
                        beacons.add(new MBeacon(b));
                    }
                    Velbevo.getInstance().beaconScannerCallbacks.onScannedBeacons(beacons);
                }
                break;

            case MSConstants.EVENT_CAMPED_BEACON:
                if (isAnalyticsEnabled()) {

                    HashMap<String, String> eventDict = new HashMap<>();
                    eventDict.put("placeId", String.valueOf(beacon.getPlaceId()));
                    eventDict.put("onBeacon", beacon.getBeaconKey().toLowerCase());
                    eventDict.put("rssi", beacon.getRSSI() + "");
                    if (getAnalytics() != null) getAnalytics().logEvent("beaconEnter", eventDict, beacon);
                }
                break;

            case MSConstants.EVENT_EXITED_BEACON:

                if (beacon != null) {
                    beacon.setIsCampedOn(false);
                    if (isAnalyticsEnabled()) {
                        HashMap<String, String> eventDict = new HashMap<>();
                        eventDict.put("onBeacon", beacon.getBeaconKey().toLowerCase());
                        eventDict.put("rssi", String.valueOf(beacon.getRSSI()));
                        eventDict.put("placeId", String.valueOf(beacon.getPlaceId()));

                        // Time spent is measured from the stored camp-on time; a camp at 10000 ms
                        // and an exit at 25000 ms give 15000, and with no stored time it stays 0.
                        long lastCampOnDate = MSSharedPreference.getFactDict(this, "lastCamponDate", 0L);
                        eventDict.put("beaconEnterTime", String.valueOf(lastCampOnDate));
                        long duration = 0L;
                        if (lastCampOnDate > 0) {
                            duration = System.currentTimeMillis() - lastCampOnDate;
                        }
                        eventDict.put("beaconTimeSpent", String.valueOf(duration));
                        if (getAnalytics() != null) getAnalytics().logEvent("beaconExit", eventDict, beacon);
                    }
                }
                // The exit callback needs a non-null beacon, so exits passed a null beacon only
                // run the analytics check above.
                if (Velbevo.getInstance().beaconScannerCallbacks != null &&
                        beacon != null) {
                    Velbevo.getInstance().beaconScannerCallbacks.onExitedBeacon(new MBeacon(beacon));
                }
                break;
        }
    }

    /**
     * get entered exit event from event data and log it..
     * if region exit then reset session id
     *
     * @param eventType the type of event of to be logged
     * @param beacon    the beacon which is in range with mobile device or camped with it
     */
    private void logEventsAndSendVelbevoBroadcast(String eventType, MSBeacon beacon) {

        switch (eventType) {
            case MSConstants.EVENT_ENTERED_REGION:
                // Each region entry starts with a cleared session id and resets lastEvent to none.
                resetRegionSessionId();
                MSSharedPreference.setFactDict(this
                        , "lastEvent"
                        , MSRuleProcessor.MSEventType.MSEventTypeNone.value);
                if (isAnalyticsEnabled()) {

                    HashMap<String, String> eventDict = new HashMap<>();
                    eventDict.put("rssi", String.valueOf(beacon.getRSSI()));
                    eventDict.put("placeId", String.valueOf(beacon.getPlaceId()));
                    eventDict.put("onBeacon", beacon.getBeaconKey().toLowerCase());
                    if (getAnalytics() != null) getAnalytics().logEvent("regionEnter", eventDict, beacon);
                }

                // Stored even when analytics is off, so a later region exit can compute the time
                // spent in the region.
                MSSharedPreference.setFactDict(this, "lastRegionEnterDate", System.currentTimeMillis());

                break;
            case MSConstants.EVENT_EXITED_REGION:

                if (Velbevo.getInstance().beaconScannerCallbacks != null) {
                    // An empty list tells the scanner callbacks that nothing is ranged any longer.
                    Velbevo.getInstance().beaconScannerCallbacks.onScannedBeacons(new ArrayList<MBeacon>());
                }

                if (isAnalyticsEnabled()) {

                    HashMap<String, String> eventDict = new HashMap<>();
                    eventDict.put("rssi", String.valueOf(beacon.getRSSI()));
                    eventDict.put("placeId", String.valueOf(beacon.getPlaceId()));
                    eventDict.put("onBeacon", beacon.getBeaconKey().toLowerCase());

                    long regionEnterDate = MSSharedPreference.getFactDict(this, "lastRegionEnterDate", 0L);
                    long duration = 0L;
                    // Duration stays 0 when no entry time was stored; an entry at 5000 ms and an
                    // exit at 65000 ms give 60000.
                    if (regionEnterDate > 0) duration = (System.currentTimeMillis() - regionEnterDate);

                    eventDict.put("regionTimeSpent", duration + "");
                    eventDict.put("regionEnterTime", String.valueOf(regionEnterDate));
                    if (getAnalytics() != null) getAnalytics().logEvent("regionExit", eventDict, beacon);
                    // The session id is cleared only after the exit event has been logged with the
                    // old session.
                    resetRegionSessionId();
                }
                break;
        }
    }

    /**
     * Reset sharedpreference session id to blank
     */
    protected void resetRegionSessionId() {
        MSSharedPreference.put(mContext, MSConstants.LAST_SESSION_KEY, "");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;

        // Readings are batched and reported to the callbacks at a 500 ms interval.
        velbevoScanner = new VelbevoScanner(mContext.getApplicationContext()).setCallbackInterval(500);

        if (mInstance == null) mInstance = this;
    }

    /**
     * Start Bluetooth LE scanning with callbacks and the configured power mode.
     */
    private void startScan() {

        // The isScanning guard stops repeated STATE_ON broadcasts or start commands from starting
        // a second scan.
        if (!velbevoScanner.isScanning()) {
            // Power mode is read from the singleton at every start, so a change takes effect on
            // the next startScan.
            velbevoScanner.setPowerMode(Velbevo.getInstance().powerMode);
            velbevoScanner.startScan(mScanCallBacks);
        }
    }

    /**
     * Method to stop the Bluetooth LE scanning.
     */
    private void stopScan() {
        if (velbevoScanner != null && velbevoScanner.isScanning()) {
            velbevoScanner.stopScan();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Devices without Bluetooth LE stop the service at once, before the receiver is registered
        // or scanning starts.
        if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            stopSelf();
            return START_NOT_STICKY;
        }

        IntentFilter bleFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(bleStateChangeReceiver, bleFilter);

        init();
        populateAccountBeacons();
        startScan();
        // Asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    /**
     * Loads the organisation's beacons from the database, with -1 as the default organisation id.
     */
    protected void populateAccountBeacons() {
        long organization = MSSharedPreference.getLong(mContext, MSConstants.ORGANIZATION_ID, -1);
        ArrayList<MSBeacon> fetchedBeacons = BeaconsDB.getInstance(mContext).getBeacons(organization);

        // An empty result leaves the previous map in place; a non-empty one replaces it, and a
        // duplicate key keeps the last beacon read.
        if (!fetchedBeacons.isEmpty()) {
            accountBeacons = new HashMap<>();
            for (MSBeacon beacon : fetchedBeacons) {
                if (beacon != null) {
                    String key = beacon.getBeaconKey();
                    accountBeacons.put(key, beacon);
                }
            }
        }
    }

    /**
     * Detects changes in bluetooth state and make changes accordingly
     */
    private final BroadcastReceiver bleStateChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action == null) {
                return;
            }
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    // The region exit fires before the mode is set to Passive, so the periodic
                    // check does not fire it again.
                    case BluetoothAdapter.STATE_OFF:
                        onExitRegion();
                        scanMode = ScanMode.Passive;
                        break;
                    // Scanning stops while Bluetooth is turning off; startScan restarts it on
                    // STATE_ON.
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        stopScan();
                        break;
                    case BluetoothAdapter.STATE_ON:
                        // From now on the passive check runs, also when Bluetooth was off at init.
                        bluetoothStateOn = true;
                        startScan();
                        break;
                }
            }
        }
    };

    /**
     * Period of the passive check in milliseconds.
     */
    private static final long PASSIVE_CHECK_INTERVAL = 1000L;
    /**
     * Bound to the main looper, so every passive check runs on the main thread.
     */
    private final Handler passiveCheckHandler = new Handler(Looper.getMainLooper());

    private Runnable passiveCheckRunnable = new Runnable() {
        @Override
        public void run() {
            // Every tick re-posts itself whether or not the check ran, so the chain keeps going
            // until onDestroy removes it.
            if (bluetoothStateOn && mBluetoothAdapter != null) {
                clearStaleBeacons();
                checkAndGoPassive();
            }
            passiveCheckHandler.postDelayed(this, PASSIVE_CHECK_INTERVAL);
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing the callbacks ends the one-second chain started by init.
        passiveCheckHandler.removeCallbacks(passiveCheckRunnable);
        stopScan();
        if (analytics != null) {
            analytics.stopPosting();
        }
        mBluetoothAdapter = null;
        try {
            // unregisterReceiver throws IllegalArgumentException if the receiver is not
            // registered, for example when onStartCommand returned early without BLE support.
            unregisterReceiver(bleStateChangeReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }
}
