/*
 * Light sensor frame. From an advert it records only its type; from a connection it reads the
 * three slot settings and leaves the slot data in reponse[3] unused.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.enums.FrameType;

/** Light sensor frame (A1 05). */
public class LightFrame extends MinewFrame {

    @Override
    public void updateConnectionValue(byte[][] reponse) {
        setFrameType(FrameType.FrameLightSensor);
        // The byte is sign-extended, so 0xEC becomes -20.
        radiotxPower = reponse[0][0];
        advtxPower = reponse[1][0];
        this.advInterval = Tools.toInt(reponse[2]);
    }

    @Override
    public void updateValueWithData(String mServiceData) {
        setFrameType(FrameType.FrameLightSensor);
    }
}
