/*
 * Read-only rule copied from an MSRule: id, name, dwell time and an event code that getEvent turns
 * into a label.
 */
package com.zensadex.velbevo.models;

public class MRule {

    private int id;
    private int dwellTime;
    private int event;
    private String name;

    public MRule(MSRule sdkRule) {
        this.id = sdkRule.getId();
        this.dwellTime = sdkRule.getDwellTime();
        this.event = sdkRule.getEvent();
        this.name = sdkRule.getName();

    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getDwellTime() {
        return dwellTime;
    }

    /**
     * Code 1 gives "Campon"; any other value, including 0, gives "Beacon Exit".
     */
    public String getEvent() {
        return event == 1 ? "Campon" : "Beacon Exit";
    }
}
