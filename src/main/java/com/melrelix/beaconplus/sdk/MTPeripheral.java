package com.melrelix.beaconplus.sdk;

/**
 * A scanned beacon: what its advertisements show (mMTFrameHandler) and its connection
 * (mMTConnectionHandler). Built on a Looper thread, as MTConnectionHandler holds a Handler.
 */
public class MTPeripheral {
    public MTFrameHandler mMTFrameHandler = new MTFrameHandler();
    public MTConnectionHandler mMTConnectionHandler = new MTConnectionHandler();
}
