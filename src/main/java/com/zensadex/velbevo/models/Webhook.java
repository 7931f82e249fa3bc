/*
 * Holds one webhook as plain fields: its id, its name, the target URL and the key/value pairs sent
 * with its request.
 */
package com.zensadex.velbevo.models;

import java.util.HashMap;

/**
 * A rule's webhook: the URL it POSTs to and the key/values it sends.
 */
public class Webhook {

    private int id;
    private String name;
    private String url;
    /**
     * The map starts empty, and the setter swaps null for a new empty map, so getKeyValues never
     * returns null. It returns the map it holds, so a caller's changes land in this webhook.
     */
    private HashMap<String, String> keyValues = new HashMap<>();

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

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public HashMap<String, String> getKeyValues() {
        return keyValues;
    }

    public void setKeyValues(HashMap<String, String> keyValues) {
        this.keyValues = keyValues == null ? new HashMap<String, String>() : keyValues;
    }
}
