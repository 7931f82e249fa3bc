package com.melrelix.beaconplus.sdk.enums;

/**
 * Handshake stages in the order ConnectService reports them; CONNECTFAILED and DISCONNECTED can
 * come at any time.
 */
public enum ConnectionStatus {
    CONNECTING, CONNECTED, READINGINFO, DEVICEVALIDATING, PASSWORDVALIDATING, SYNCHRONIZINGTIME,
    READINGCONNECTABLE, READINGFEATURE, READINGFRAMES, READINGTRIGGERS, COMPLETED, CONNECTFAILED,
    DISCONNECTED
}
