package com.melrelix.beaconplus.sdk.services;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

/** Nordic's DFU service, which MTOTAManager starts to upload the firmware file. */
public class DfuService extends DfuBaseService {

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return null;
    }
}
