package com.melrelix.beaconplus.sdk.exception;

/** An SDK error with its code (600001 stage timeouts, 62xxx operations, 63xxx OTA). */
public class MTException extends Exception {

    public MTException(long code, String message) {
        super(message + " (" + code + ")");
    }
}
