/*
 * Names the smoothing strategy a SignalFilter subclass records in its filterMode field.
 */
package com.zensadex.velbevo.scanner.filters;

public enum FilterMode {
    ARMA, GAUSSIAN, RUNNING_AVERAGE
}
