package com.zensadex.velbevo.scanner;

/**
 * Power mode for the Scan service.
 *
 * @see PowerMode#HIGH
 * @see PowerMode#LOW
 * @see PowerMode#BALANCED
 */
public enum PowerMode {

    /**
     * Passed unchanged to ScanService.Builder; when no mode is set, null is passed instead.
     */
    HIGH,
    BALANCED,
    LOW;
}
