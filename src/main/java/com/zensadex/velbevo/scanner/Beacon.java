/*
 * Holds the state of one scanned beacon: identity fields from iBeacon and Eddystone
 * advertisements, a signal filter that smooths RSSI readings, and a last-seen timestamp.
 * updateBeacon handles each advertisement in turn: it creates or replaces the filter for the
 * requested mode, records the time and the RSSI reading, then fills iBeacon fields through
 * IBeaconParser and Eddystone fields through an EddyStoneParser that writes back via the
 * package-private setters. outOfRange resets the filter and clears the timestamp and iBeacon TX
 * power. Parceling carries only the address, major, minor, iBeacon TX power, last-seen time and
 * the two type flags.
 */
package com.zensadex.velbevo.scanner;

import android.os.Parcel;
import android.os.Parcelable;

import com.zensadex.velbevo.scanner.filters.ArmaFilter;
import com.zensadex.velbevo.scanner.filters.FilterMode;
import com.zensadex.velbevo.scanner.filters.GaussianFilter;
import com.zensadex.velbevo.scanner.filters.RunningAverageFilter;
import com.zensadex.velbevo.scanner.filters.SignalFilter;
import com.zensadex.velbevo.scanner.utils.IBeaconParser;

import java.util.UUID;

public class Beacon implements Parcelable {

    /**
     * Rebuilds beacons through the Parcel constructor, so the fields restored are exactly those
     * that constructor reads.
     */
    public static final Parcelable.Creator<Beacon> CREATOR = new Parcelable.Creator<Beacon>() {
        @Override
        public Beacon createFromParcel(Parcel in) {
            return new Beacon(in);
        }

        @Override
        public Beacon[] newArray(int size) {
            return new Beacon[size];
        }
    };

    private String deviceAddress;
    private int major;
    private int minor;

    private int iBeaconTxPower;
    private int eddyStoneTxPower;
    private FilterMode filterMode = FilterMode.ARMA;
    private long lastSeen;
    private SignalFilter signalFilter;
    private String id;
    private UUID uuid;
    private boolean iBeacon = false;
    private boolean eddystone = false;
    private String url;
    private int batteryPercentage;
    private String namespace;
    private String deviceName;

    private int temperature;

    private String instance;

    private int transmissionInterval;

    protected Beacon() {

    }

    /**
     * Reads in the same order writeToParcel writes; changing one order without the other shifts
     * every later field. The filter, UUID and Eddystone fields are not read, so an unparceled
     * beacon reports the bad-signal RSSI and a null id until updateBeacon runs on it.
     */
    protected Beacon(Parcel in) {
        deviceAddress = in.readString();
        major = in.readInt();
        minor = in.readInt();
        iBeaconTxPower = in.readInt();
        lastSeen = in.readLong();
        iBeacon = in.readByte() != 0;
        eddystone = in.readByte() != 0;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    public int getMajor() {
        return major;
    }

    void setMajor(int major) {
        this.major = major;
    }

    public int getMinor() {
        return minor;
    }

    void setMinor(int minor) {
        this.minor = minor;
    }

    /*Returns the RSSI smoothed by the current signal filter, or -100 when no filter is set.*/

    public int getRssi() {
        return (signalFilter == null) ? SignalFilter.BAD_SIG : signalFilter.calculateRSSI();
    }

    /**
     * Readings arriving before updateBeacon has created a filter are dropped.
     */
    private void addRssi(int rssi) {
        if (signalFilter != null)
            signalFilter.onRange(rssi);
    }

    /*Calculate distance to beacon given the RSSI*/

    public double calculateDistance() {
        // Distance is computed only once a filter exists and its smoothed value is not the
        // bad-signal sentinel; it uses the iBeacon TX power, not the Eddystone one, and -1 marks
        // no estimate.
        if (signalFilter != null && signalFilter.calculateRSSI() != SignalFilter.BAD_SIG)
            return IBeaconParser.calculateDistance(getiBeaconTxPower(), getRssi());
        return -1;
    }

    private UUID getUuid() {
        return uuid;
    }

    /**
     * Null when no iBeacon UUID has been parsed; otherwise the uppercase canonical form.
     */
    public String getUuidString() {
        String uuidString = null;
        if (getUuid() != null) {
            uuidString = getUuid().toString().toUpperCase();
        }
        return uuidString;
    }

    private void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    long getLastSeen() {
        return lastSeen;
    }

    private void setLastSeen(long lastSeen) {
        this.lastSeen = lastSeen;
    }

    void updateBeacon(FilterMode filterMode, byte[] scanRecordBytes, int rssi, boolean isIBeacon, boolean isEddystone) {
        // A mode change replaces the filter and drops its history: a beacon smoothed with ARMA
        // that is next updated with GAUSSIAN starts again from a fresh GaussianFilter holding only
        // the current reading.
        if (signalFilter == null || filterMode != this.filterMode) {
            switch (filterMode) {
                case ARMA:
                    signalFilter = new ArmaFilter();
                    break;
                case GAUSSIAN:
                    signalFilter = new GaussianFilter();
                    break;
                case RUNNING_AVERAGE:
                    signalFilter = new RunningAverageFilter();
                    break;
            }
            this.filterMode = filterMode;
        }
        // The timestamp is refreshed on every advertisement, even when neither type flag is set.
        setLastSeen(System.currentTimeMillis());
        addRssi(rssi);

        // Both flags may be true, in which case both parsers run against the same record.
        if (isIBeacon) {
            setUuid(IBeaconParser.getUUID(scanRecordBytes));
            setMajor(IBeaconParser.getMajor(scanRecordBytes));
            setMinor(IBeaconParser.getMinor(scanRecordBytes));
            setiBeaconTxPower(IBeaconParser.getTxPower(scanRecordBytes));
        }
        if (isEddystone) {
            EddyStoneParser parser = new EddyStoneParser(this);
            parser.setUp(scanRecordBytes);
        }
    }

    /**
     * Only a Gaussian filter has a bias; for any other filter, or none, the call does nothing.
     */
    void setBias(int biasValue) {
        if (signalFilter != null && signalFilter instanceof GaussianFilter) {
            GaussianFilter gFilter = (GaussianFilter) signalFilter;
            gFilter.setBias(biasValue);
        }
    }

    /**
     * Returns 0 when the filter is not Gaussian, so 0 cannot tell "no bias" apart from a real bias
     * of 0.
     */
    int getBias() {
        int biasValue = 0;
        if (signalFilter != null && signalFilter instanceof GaussianFilter) {
            GaussianFilter gFilter = (GaussianFilter) signalFilter;
            biasValue = gFilter.getBias();
        }
        return biasValue;
    }

    /**
     * A lastSeen of 0 marks the beacon as out of range; the filter itself decides how its smoothed
     * value reacts.
     */
    void outOfRange() {
        if (signalFilter != null)
            signalFilter.onOutOfRange();
        setLastSeen(0);
        setiBeaconTxPower(0);
    }

    @Override
    public boolean equals(Object o) {
        // Equality uses the device address alone, matching hashCode, so the same device stays one
        // entry in hashed collections whatever its other fields hold.
        if (o instanceof Beacon && o != null) {
            Beacon scannedBeacon = (Beacon) o;
            return (this.deviceAddress.equals(scannedBeacon.getDeviceAddress()));
        }
        return false;
    }

    @Override
    public int hashCode() {
        return deviceAddress == null ? 0 : deviceAddress.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(deviceAddress);
        dest.writeInt(major);
        dest.writeInt(minor);
        dest.writeInt(iBeaconTxPower);
        dest.writeLong(lastSeen);
        dest.writeByte((byte) (iBeacon ? 1 : 0));
        dest.writeByte((byte) (eddystone ? 1 : 0));
    }

    public String getId() {
        // The id is built once, on the first call after a UUID is known, and cached; later major
        // or minor changes do not alter it unless setId is called. With major 1 and minor 2 it
        // reads "<UPPERCASE-UUID>:1:2".
        if (id == null && getUuid() != null) {
            id = String.format("%1$s:%2$s:%3$s", getUuidString(),
                    getMajor(), getMinor()).toUpperCase();
        }
        return id;
    }

    void setId(String id) {
        this.id = id;
    }

    public boolean isIBeacon() {
        return iBeacon;
    }

    void setIBeacon(boolean iBeacon) {
        this.iBeacon = iBeacon;
    }

    public boolean isEddystone() {
        return eddystone;
    }

    void setEddystone(boolean eddyStone) {
        this.eddystone = eddyStone;
    }

    public int getiBeaconTxPower() {
        return iBeaconTxPower;
    }

    void setiBeaconTxPower(int iBeaconTxPower) {
        this.iBeaconTxPower = iBeaconTxPower;
    }

    public int getEddyStoneTxPower() {
        return eddyStoneTxPower;
    }

    void setEddyStoneTxPower(int eddyStoneTxPower) {
        this.eddyStoneTxPower = eddyStoneTxPower;
    }

    public int getTemperature() {
        return temperature;
    }

    void setTemperature(int temperature) {
        this.temperature = temperature;
    }

    public String getUrl() {
        return url;
    }

    void setUrl(String url) {
        this.url = url;
    }

    public int getBatteryPercentage() {
        return batteryPercentage;
    }

    void setBatteryPercentage(int batteryPercentage) {
        this.batteryPercentage = batteryPercentage;
    }

    public String getNamespace() {
        return namespace;
    }

    void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public String getInstance() {
        return instance;
    }

    void setInstance(String instance) {
        this.instance = instance;
    }

    public String getDeviceName() {
        return deviceName;
    }

    void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public int getTransmissionInterval() {
        return transmissionInterval;
    }

    /**
     * Unlike the other setters this one is protected, so subclasses can set it as well as
     * EddyStoneParser.
     */
    protected void setTransmissionInterval(int transmissionInterval) {
        this.transmissionInterval = transmissionInterval;
    }
}
