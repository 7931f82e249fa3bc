/*
 * Parcelable model of one beacon, holding its identity (key, UUID, major, minor, Eddystone ids),
 * radio readings, location, place, tags and camp-on state. It is built either by copying an
 * MSBeacon or by reading a Parcel, and writeToParcel and the Parcel constructor must keep the same
 * field order. Only the beacon key drives equals and hashCode, so two objects with different
 * readings but the same key count as equal in sets and maps. isFar compares the stored RSSI with
 * MSConstants.RSSI_EXIT_THRESHOLD, and reset clears the bias and the camped-on flag.
 */
package com.zensadex.velbevo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.zensadex.velbevo.utils.MSConstants;

import java.util.ArrayList;

public class MBeacon implements Parcelable {

    private String beaconState;
    private int mMinor;
    private String mBeaconKey;
    private String name;
    /**
     * Received signal strength; isFar compares it with the exit threshold.
     */
    private int RSSI;
    private float temperature;
    private int battery;
    private int advertisingInterval;
    private int txPower;
    private String serialNumber;
    private double latitude;
    private double longitude;
    private int id;
    private String mBeaconUUID;
    private int mMajor;
    private double distance;
    private String customerType;
    private String eddystoneUrl;
    private int placeId;
    /**
     * Set through setBias and cleared to 0 by reset; the MSBeacon constructor leaves it at 0.
     */
    private int mBias;
    /**
     * Camped-on flag, copied from the MSBeacon and cleared by reset.
     */
    private boolean mIsCampedOn;
    private String firmwareVersion;
    private String beaconMeta;
    private String kitType;
    /**
     * Numeric tag ids, kept as a primitive array so writeIntArray can parcel them; setTagIDs and
     * getTagIDs convert to and from ArrayList<Integer>.
     */
    private int[] tags;
    /**
     * Tag names; setTags and the MSBeacon constructor store the given list by reference, so later
     * edits to that list show up here.
     */
    private ArrayList<String> tags_names;
    private long organization;
    private boolean isEddystoneEnabled;
    private boolean isIBeaconEnabled;
    private String eddystoneBID;
    private String eddystoneNID;
    private String placeName;

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding, removing or moving a
     * field in one method without the other shifts every later read.
     */
    protected MBeacon(Parcel in) {
        beaconState = in.readString();
        mMinor = in.readInt();
        mBeaconKey = in.readString();
        name = in.readString();
        RSSI = in.readInt();
        temperature = in.readFloat();
        battery = in.readInt();
        advertisingInterval = in.readInt();
        txPower = in.readInt();
        serialNumber = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        id = in.readInt();
        mBeaconUUID = in.readString();
        mMajor = in.readInt();
        distance = in.readDouble();
        customerType = in.readString();
        eddystoneUrl = in.readString();
        // eddystoneNID is read before eddystoneBID to match the write order, not the order in
        // which the fields are declared.
        eddystoneNID = in.readString();
        eddystoneBID = in.readString();
        placeId = in.readInt();
        mBias = in.readInt();
        // Booleans travel as one byte, 1 for true and 0 for false, as writeToParcel writes them.
        mIsCampedOn = in.readByte() != 0;
        firmwareVersion = in.readString();
        kitType = in.readString();
        beaconMeta = in.readString();
        // createIntArray returns null when writeIntArray was given a null array, and
        // createStringArrayList does the same for a null list, so null tags come back as null.
        tags = in.createIntArray();
        tags_names = in.createStringArrayList();
        placeName = in.readString();
        organization = in.readLong();
        isEddystoneEnabled = in.readByte() != 0;
        isIBeaconEnabled = in.readByte() != 0;
    }

    public String getBeaconKey() {
        return mBeaconKey;
    }

    public String getBeaconUUID() {
        return mBeaconUUID;
    }

    public int getMajor() {
        return mMajor;
    }

    public int getMinor() {
        return mMinor;
    }

    public int getRSSI() {
        return RSSI;
    }

    public void setRSSI(int RSSI) {
        this.RSSI = RSSI;
    }

    public float getTemperature() {
        return temperature;
    }

    public void setTemperature(float temperature) {
        this.temperature = temperature;
    }

    public int getBattery() {
        return battery;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public int getAdvertisingInterval() {
        return advertisingInterval;
    }

    public void setAdvertisingInterval(int advertisingInterval) {
        this.advertisingInterval = advertisingInterval;
    }

    public int getTxPower() {
        return txPower;
    }

    public void setTxPower(int txPower) {
        this.txPower = txPower;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCustomerType() {
        return customerType;
    }

    public void setCustomerType(String customerType) {
        this.customerType = customerType;
    }

    public String getEddystoneUrl() {
        return eddystoneUrl;
    }

    public void setEddystoneUrl(String eddystoneUrl) {
        this.eddystoneUrl = eddystoneUrl;
    }

    public String getNID() {
        return this.eddystoneNID;
    }

    public void setNID(String nid) {
        this.eddystoneNID = nid;
    }

    public String getBID() {
        return this.eddystoneBID;
    }

    public void setBID(String bid) {
        this.eddystoneBID = bid;
    }


    public int getPlaceId() {
        return placeId;
    }

    public void setPlaceId(int placeId) {
        this.placeId = placeId;
    }

    public boolean getIsCampedOn() {
        return mIsCampedOn;
    }

    public void setIsCampedOn(boolean isCampedOn) {
        mIsCampedOn = isCampedOn;
    }

    public int getBias() {
        return mBias;
    }

    public void setBias(int bias) {
        mBias = bias;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public void setKitType(String kitType) {
        this.kitType = kitType;
    }

    public String getKitType() {
        return kitType;
    }

    public void setBeaconMeta(String beaconMeta) {
        this.beaconMeta = beaconMeta;
    }

    public String getBeaconMeta() {
        return beaconMeta;
    }

    /**
     * True only when the signal is strictly weaker than the threshold; if the threshold were -90,
     * an RSSI of -95 would be far and -90 would not.
     */
    public boolean isFar() {
        return getRSSI() < MSConstants.RSSI_EXIT_THRESHOLD;
    }

    /**
     * Returns the beacon to not camped on with zero bias, keeping its identity and readings.
     */
    public void reset() {
        mBias = 0;
        mIsCampedOn = false;
    }

    /**
     * Parcelable requires this; Android uses it to rebuild MBeacon objects and arrays from a
     * Parcel through the protected constructor.
     */
    public static final Creator<MBeacon> CREATOR = new Creator<MBeacon>() {
        @Override
        public MBeacon createFromParcel(Parcel in) {
            return new MBeacon(in);
        }

        @Override
        public MBeacon[] newArray(int size) {
            return new MBeacon[size];
        }
    };

    /**
     * Unboxes each Integer into a new array sized to the list, so ids must be non-null and hold no
     * null elements.
     */
    public void setTagIDs(ArrayList<Integer> ids){
        tags = new int[ids.size()];
        for ( int i = 0; i < ids.size(); i++){
            tags[i] = ids.get(i);
        }
    }

    /**
     * Boxes the ids into a new list on each call, so edits to the result do not reach the beacon;
     * tags must be non-null here for the loop to run.
     */
    public ArrayList<Integer> getTagIDs(){
        ArrayList<Integer> ids = new ArrayList<Integer>();
        for(int i : tags){
            ids.add(i);
        }
        return ids;
    }

    public void setTags(ArrayList<String> tags){
        this.tags_names = tags;
    }

    public ArrayList<String> getTags(){
        return tags_names;
    }

    public void setPlaceName(String placeName){
        this.placeName = placeName;
    }

    public String getPlaceName() {
        return this.placeName;
    }

    public void setOrganization(long organizationID){
        this.organization = organizationID;
    }

    public long getOrganization() {
        return this.organization;
    }

    public double getDistance(){
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public void setIBeaconEnabled(boolean IBeaconEnabled){
        isIBeaconEnabled = IBeaconEnabled;
    }

    public boolean isIBeaconEnabled() {
        return isIBeaconEnabled;
    }

    public boolean isEddystoneEnabled(){
        return isEddystoneEnabled;
    }

    public void setEddystoneEnabled(boolean EddystoneEnabled){
        isEddystoneEnabled = EddystoneEnabled;
    }

    public String getBeaconState() {
        return beaconState;
    }

    public void setBeaconState(String state) {
        this.beaconState = state;
    }

    /**
     * Copies every field of the MSBeacon except firmwareVersion, kitType and mBias, which keep
     * their defaults of null, null and 0.
     */
    public MBeacon(MSBeacon sdkBeacon) {
        // Distance is taken as the MSBeacon holds it, not worked out from RSSI here.
        this.distance = sdkBeacon.getDistance();
        this.mBeaconUUID = sdkBeacon.getBeaconUUID();
        this.mMajor = sdkBeacon.getMajor();
        this.mMinor = sdkBeacon.getMinor();
        this.beaconMeta = sdkBeacon.getBeaconMeta();
        this.mBeaconKey = sdkBeacon.getBeaconKey();
        this.mIsCampedOn = sdkBeacon.getIsCampedOn();
        this.customerType = sdkBeacon.getCustomerType();
        this.eddystoneUrl = sdkBeacon.getEddystoneUrl();
        this.name = sdkBeacon.getName();
        this.RSSI = sdkBeacon.getRSSI();
        this.temperature = sdkBeacon.getTemperature();
        this.advertisingInterval = sdkBeacon.getAdvertisingInterval();
        this.battery = sdkBeacon.getBattery();
        this.serialNumber = sdkBeacon.getSerialNumber();
        this.latitude = sdkBeacon.getLatitude();
        this.longitude = sdkBeacon.getLongitude();
        this.txPower = sdkBeacon.getTxPower();
        this.id = sdkBeacon.getId();
        this.placeId = sdkBeacon.getPlaceId();
        this.organization = sdkBeacon.getOrganization();
        this.placeName = sdkBeacon.getPlaceName();
        this.isEddystoneEnabled = sdkBeacon.isEddystoneEnabled();
        this.isIBeaconEnabled = sdkBeacon.isIBeaconEnabled();
        this.eddystoneNID = sdkBeacon.getNID();
        this.eddystoneBID = sdkBeacon.getBID();
        // Goes through setTagIDs to fill the primitive array, so the MSBeacon's tag-id list must
        // be non-null; tag names on the next line are shared by reference.
        this.setTagIDs(sdkBeacon.getTagIDs());
        this.tags_names = sdkBeacon.getTags();
        this.beaconState = sdkBeacon.getBeaconState();
    }

    /**
     * 0 because no file descriptors are written.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Nullable strings, the tag array and the tag-name list are written with the Parcel's own null
     * markers, so null fields come back as null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(beaconState);
        dest.writeInt(mMinor);
        dest.writeString(mBeaconKey);
        dest.writeString(name);
        dest.writeInt(RSSI);
        dest.writeFloat(temperature);
        dest.writeInt(battery);
        dest.writeInt(advertisingInterval);
        dest.writeInt(txPower);
        dest.writeString(serialNumber);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeInt(id);
        dest.writeString(mBeaconUUID);
        dest.writeInt(mMajor);
        dest.writeDouble(distance);
        dest.writeString(customerType);
        dest.writeString(eddystoneUrl);
        dest.writeString(eddystoneNID);
        dest.writeString(eddystoneBID);
        dest.writeInt(placeId);
        dest.writeInt(mBias);
        dest.writeByte((byte) (mIsCampedOn ? 1 : 0));
        dest.writeString(firmwareVersion);
        dest.writeString(kitType);
        dest.writeString(beaconMeta);
        dest.writeIntArray(tags);
        dest.writeStringList(tags_names);
        dest.writeString(placeName);
        dest.writeLong(organization);
        // The two protocol flags go last, one byte each.
        dest.writeByte((byte) (isEddystoneEnabled ? 1 : 0));
        dest.writeByte((byte) (isIBeaconEnabled ? 1 : 0));
    }

    /**
     * Compares beacon keys only; a null or non-MBeacon argument gives false, and the other
     * beacon's key must be non-null because equals is called on it.
     */
    @Override
    public boolean equals(Object o) {
        boolean isEqual = false;

        if (o instanceof MBeacon) {
            MBeacon beacon = (MBeacon) o;
            isEqual = beacon.getBeaconKey().equals(this.getBeaconKey());
        }

        return isEqual;
    }

    /**
     * From the beacon key alone, as equals compares.
     */
    @Override
    public int hashCode() {
        return mBeaconKey == null ? 0 : mBeaconKey.hashCode();
    }
}
