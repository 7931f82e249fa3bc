/*
 * Connection outcome: connected, failed to connect, or disconnected.
 */
package com.melrelix.beaconplus.sdk.enums;

public enum ConnectState {
    ConnectionStateConnected, ConnectionStateConnectFailed, ConnectionStateDisconnected
}
