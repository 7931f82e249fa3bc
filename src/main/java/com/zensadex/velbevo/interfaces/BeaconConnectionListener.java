/*
 * Callback contract for connecting to, posting to and writing to a beacon; each method receives an
 * MSException, and BeaconType names the vendor involved.
 */
package com.zensadex.velbevo.interfaces;

import com.zensadex.velbevo.core.MSException;

public interface BeaconConnectionListener {
    void onConnectionComplete(MSException error, BeaconType type);
    void onPostComplete(MSException error);
    void onWriteComplete(MSException error, BeaconType type);

    public enum BeaconType {
        // for sensoro beacon
        SENSORO,
        // for minew beacon
        MINEW
    }
}
