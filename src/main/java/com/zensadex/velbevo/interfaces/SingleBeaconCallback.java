/*
 * Callback that is handed one scanned MBeacon.
 */
package com.zensadex.velbevo.interfaces;

import com.zensadex.velbevo.models.MBeacon;

public interface SingleBeaconCallback {
    void onBeaconScanned(MBeacon beacon);
}
