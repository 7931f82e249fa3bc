/*
 * Holds one rule as plain fields behind getters and setters, with no checks or conversions, so
 * whatever one caller sets is exactly what later callers read back.
 */
package com.zensadex.velbevo.models;

import java.util.ArrayList;

/**
 * A rule as stored in the RULES table: when it fires (event, dwell time, custom attributes) and
 * what it does (notification id, webhook id; 0 = none).
 */
public class MSRule {

    private int id;
    private String name;
    private int organization;
    /**
     * state is kept as free text, and nothing in this class limits which values it may take.
     */
    private String state;
    private int event;
    /**
     * dwellTime is stored as given. This class sets no unit or range for it, and its default is 0.
     */
    private int dwellTime;
    private String meta;
    private String applyRuleBy;
    private int notification;
    private int webhook;
    /**
     * customAttributes stays null until setCustomAttributes runs, so readers must handle null. The
     * getter hands out the same list it holds, so adding to or removing from that list changes
     * this rule.
     */
    private ArrayList<MSCustomAttribute> customAttributes;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOrganization(int organization) {
        this.organization = organization;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public int getEvent() {
        return event;
    }

    public void setEvent(int event) {
        this.event = event;
    }

    public int getDwellTime() {
        return dwellTime;
    }

    public void setDwellTime(int dwellTime) {
        this.dwellTime = dwellTime;
    }

    public void setMeta(String meta) {
        this.meta = meta;
    }

    public void setApplyRuleBy(String applyRuleBy) {
        this.applyRuleBy = applyRuleBy;
    }

    public int getNotification() {
        return notification;
    }

    public void setNotification(int notification) {
        this.notification = notification;
    }

    public int getWebhook() {
        return webhook;
    }

    public void setWebhook(int webhook) {
        this.webhook = webhook;
    }

    public ArrayList<MSCustomAttribute> getCustomAttributes() {
        return customAttributes;
    }

    public void setCustomAttributes(ArrayList<MSCustomAttribute> customAttributes) {
        this.customAttributes = customAttributes;
    }
}
