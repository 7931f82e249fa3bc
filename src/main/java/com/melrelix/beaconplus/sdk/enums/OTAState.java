/*
 * Stages of a firmware update, from entering DFU mode to completion or abort.
 */
package com.melrelix.beaconplus.sdk.enums;

public enum OTAState {
    OTAStateEnablingDfuMode, OTAStateStarting, OTAStateUploading, OTAStateValidating,
    OTAStateDisconnecting, OTAStateCompleted, OTAStateAborted
}
