/*
 * Mutable holder for one history record: an integer date plus float temperature and humidity,
 * filled through setters and read back through getters.
 */
package com.melrelix.beaconplus.sdk.model;

/** One record of the beacon's temperature and humidity history. */
public class SensorModel {
    private int date;
    private float temperature;
    private float humidity;

    public int getDate() {
        return date;
    }

    public float getTemperature() {
        return temperature;
    }

    public float getHumidity() {
        return humidity;
    }

    /**
     * Setters store values as given, with no range checks.
     */
    public void setDate(int date) {
        this.date = date;
    }

    public void setTemperature(float temperature) {
        this.temperature = temperature;
    }

    public void setHumidity(float humidity) {
        this.humidity = humidity;
    }
}
