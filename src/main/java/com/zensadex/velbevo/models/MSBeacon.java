/*
 * Holds one Bluetooth beacon's identity (UUID, major, minor) with its readings and settings, and
 * lets it pass between Android components as a Parcelable. One constructor fills the readings from
 * the local BeaconsDB through getBeaconFromMajorMinor; the other sets only the identity and a few
 * defaults. writeToParcel and the Parcel constructor move every field in one fixed order, so the
 * two must always change together. isFar judges proximity by comparing the stored RSSI with
 * MSConstants.RSSI_EXIT_THRESHOLD, and reset clears the camped-on flag.
 */
package com.zensadex.velbevo.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.zensadex.velbevo.DB.BeaconsDB;
import com.zensadex.velbevo.utils.MSConstants;

import java.util.ArrayList;
import java.util.UUID;

public class MSBeacon implements Parcelable {
    /**
     * Combined identity key, set only by the constructors or read back from a parcel; there is no
     * setter, so it keeps its built value while other fields change.
     */
    private String mBeaconKey;
    private String mBeaconUUID;
    private int mMinor;
    private int mMajor;
    /**
     * Last signal strength, read by isFar; with the plain constructor it stays 0 until setRSSI
     * runs.
     */
    private int RSSI;
    private String customerType;
    private String eddystoneUrl;
    private String eddystoneNID;
    private String eddystoneBID;
    /**
     * Starts false in both non-parcel constructors; setIsCampedOn sets it and reset clears it
     * again.
     */
    private boolean mIsCampedOn;
    private String name;
    private double latitude;
    private double longitude;
    private int id;
    private int temperature;
    private int advertisingInterval;
    private int battery;
    private int txPower;
    private String serialNumber;
    private String firmwareVersion;
    private String kitType;
    private String beaconMeta;
    private boolean isIBeaconEnabled;
    private boolean isEddystoneEnabled;
    private int placeId;
    /**
     * Set only through setDistance or a parcel; neither constructor assigns it, so it starts at
     * 0.0.
     */
    private double distance;
    private String placeName;
    /**
     * Tag ids kept as a primitive array; setTagIDs fills it from a list and getTagIDs boxes it
     * back. It stays null until setTagIDs runs or a parcel supplies an array.
     */
    private int[] tags;
    private ArrayList<String> tags_names;
    private long organization;
    private String beaconState;

    public MSBeacon(Context mContext, UUID beaconUUID, int major, int minor) {

        mBeaconUUID = beaconUUID.toString();
        mMajor = major;
        mMinor = minor;
        // Key is "uuid:major:minor" with the UUID upper-cased, as the plain constructor builds it,
        // e.g. "…:100:7" for major 100, minor 7.
        mBeaconKey = beaconUUID.toString().toUpperCase() + ":" + major + ":" + minor;

        // The returned beacon's getters are called with no null check, so a stored row for this
        // UUID, major and minor must exist before this constructor is used.
        MSBeacon beaconFromDb = BeaconsDB.getInstance(mContext).getBeaconFromMajorMinor(beaconUUID, major, minor);

        // These two values are fixed here rather than copied from the database. Eddystone NID and
        // BID, firmware, kit type, meta, tags, place name, organization, state and distance are
        // not copied either and keep their Java defaults.
        mIsCampedOn = false;
        customerType = "BSK";
        eddystoneUrl = beaconFromDb.getEddystoneUrl();
        name = beaconFromDb.getName();
        RSSI = beaconFromDb.getRSSI();
        temperature = beaconFromDb.getTemperature();
        advertisingInterval = beaconFromDb.getAdvertisingInterval();
        battery = beaconFromDb.getBattery();
        serialNumber = beaconFromDb.getSerialNumber();
        latitude = beaconFromDb.getLatitude();
        longitude = beaconFromDb.getLongitude();
        txPower = beaconFromDb.getTxPower();
        id = beaconFromDb.getId();
        placeId = beaconFromDb.getPlaceId();
        isEddystoneEnabled = beaconFromDb.isEddystoneEnabled();
        isIBeaconEnabled = beaconFromDb.isIBeaconEnabled();
    }

    /**
     * Builds a beacon without touching the database. Apart from the key parts, the camped-on flag,
     * the customer type and an empty Eddystone URL, every field keeps its Java default of 0, false
     * or null.
     */
    public MSBeacon(UUID beaconUUID, int major, int minor) {

        mBeaconUUID = beaconUUID.toString();
        mMajor = major;
        mMinor = minor;
        // As in the Context constructor, the UUID part of this key is upper-cased.
        mBeaconKey = beaconUUID.toString().toUpperCase() + ":" + major + ":" + minor;
        mIsCampedOn = false;
        customerType = "BSK";
        eddystoneUrl = "";
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; swapping any two reads would
     * hand every later field the wrong value.
     */
    protected MSBeacon(Parcel in) {
        distance = in.readDouble();
        mMinor = in.readInt();
        mBeaconKey = in.readString();
        name = in.readString();
        RSSI = in.readInt();
        temperature = in.readInt();
        battery = in.readInt();
        advertisingInterval = in.readInt();
        txPower = in.readInt();
        serialNumber = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        id = in.readInt();
        mBeaconUUID = in.readString();
        mMajor = in.readInt();
        customerType = in.readString();
        eddystoneUrl = in.readString();
        eddystoneNID = in.readString();
        eddystoneBID = in.readString();
        placeId = in.readInt();
        // Each boolean travels as one byte, and any nonzero byte reads back as true, matching the
        // 1 or 0 that writeToParcel writes.
        mIsCampedOn = in.readByte() != 0;
        firmwareVersion = in.readString();
        kitType = in.readString();
        beaconMeta = in.readString();
        // These rebuild fresh objects from what writeIntArray and writeStringList wrote, so the
        // restored beacon shares no array or list with the sender.
        tags = in.createIntArray();
        tags_names = in.createStringArrayList();
        placeName = in.readString();
        beaconState = in.readString();
        organization = in.readLong();
        isIBeaconEnabled = in.readByte() != 0;
        isEddystoneEnabled = in.readByte() != 0;
    }

    /**
     * Android looks up this static field to rebuild beacons; newArray only allocates an array
     * whose slots are all null.
     */
    public static final Creator<MSBeacon> CREATOR = new Creator<MSBeacon>() {
        @Override
        public MSBeacon createFromParcel(Parcel in) {
            return new MSBeacon(in);
        }

        @Override
        public MSBeacon[] newArray(int size) {
            return new MSBeacon[size];
        }
    };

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

    public int getTemperature() {
        return temperature;
    }

    public void setTemperature(int temp) {
        temperature = temp;
    }

    public int getBattery() {
        return battery;
    }

    public void setBattery(int bat) {
        battery = bat;
    }

    public int getAdvertisingInterval() {
        return advertisingInterval;
    }

    public void setAdvertisingInterval(int adv) {
        advertisingInterval = adv;
    }

    public int getTxPower() {
        return txPower;
    }

    public void setTxPower(int txPwr) {
        txPower = txPwr;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String sNo) {
        serialNumber = sNo;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double lat) {
        latitude = lat;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double lng) {
        longitude = lng;
    }

    public String getName() {
        return name;
    }

    public void setName(String beaconName) {
        name = beaconName;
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
        return eddystoneNID;
    }

    public void setNID(String NID) {
        this.eddystoneNID = NID;
    }

    public String getBID() {
        return eddystoneBID;
    }

    public void setBID(String BID) {
        this.eddystoneBID = BID;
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

    public void setBeaconMeta(String meta) {
        this.beaconMeta = meta;
    }

    public String getBeaconMeta() {
        return beaconMeta;
    }

    /**
     * Returns true only when RSSI is strictly below the threshold, so a reading exactly equal to
     * it still counts as near.
     */
    public boolean isFar() {
        if (getRSSI() < MSConstants.RSSI_EXIT_THRESHOLD)
            return true;
        else
            return false;
    }

    /**
     * Only the camped-on flag is cleared; readings, tags and identity stay as they were.
     */
    public void reset() {
        mIsCampedOn = false;
    }

    /**
     * Copies the list into a new array of the same length, so later changes to the caller's list
     * do not reach this beacon. An empty list gives a zero-length array, and a null element throws
     * NullPointerException when it is unboxed.
     */
    public void setTagIDs(ArrayList<Integer> tags) {
        this.tags = new int[tags.size()];
        for (int i = 0; i < tags.size(); i++) {
            this.tags[i] = tags.get(i);
        }
    }

    /**
     * Builds a new boxed list on each call, so editing the result leaves the stored array
     * unchanged. The tags must already be set, because looping over a null array throws
     * NullPointerException.
     */
    public ArrayList<Integer> getTagIDs() {
        ArrayList<Integer> tagIDs = new ArrayList<>();
        for (int element : this.tags) {
            tagIDs.add(element);
        }
        return tagIDs;
    }

    /**
     * Stores the caller's list itself rather than a copy, and getTags hands back that same list,
     * so edits on either side are shared.
     */
    public void setTags(ArrayList<String> tags) {
        tags_names = tags;
    }

    public ArrayList<String> getTags() {
        return tags_names;
    }

    public void setPlaceName(String placeName) {
        this.placeName = placeName;
    }

    public String getPlaceName() {
        return this.placeName;
    }

    public void setOrganization(long org) {
        this.organization = org;
    }

    public long getOrganization() {
        return organization;
    }

    /**
     * Returns 0 because no file descriptors are written into the parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor one-for-one. distance goes first and the
        // two enabled flags go last.
        dest.writeDouble(distance);
        dest.writeInt(mMinor);
        dest.writeString(mBeaconKey);
        dest.writeString(name);
        dest.writeInt(RSSI);
        dest.writeInt(temperature);
        dest.writeInt(battery);
        dest.writeInt(advertisingInterval);
        dest.writeInt(txPower);
        dest.writeString(serialNumber);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeInt(id);
        dest.writeString(mBeaconUUID);
        dest.writeInt(mMajor);
        dest.writeString(customerType);
        dest.writeString(eddystoneUrl);
        dest.writeString(eddystoneNID);
        dest.writeString(eddystoneBID);
        dest.writeInt(placeId);
        dest.writeByte((byte) (mIsCampedOn ? 1 : 0));
        dest.writeString(firmwareVersion);
        dest.writeString(kitType);
        dest.writeString(beaconMeta);
        dest.writeIntArray(tags);
        dest.writeStringList(tags_names);
        dest.writeString(placeName);
        dest.writeString(beaconState);
        dest.writeLong(organization);
        dest.writeByte((byte) (isIBeaconEnabled ? 1 : 0));
        dest.writeByte((byte) (isEddystoneEnabled ? 1 : 0));
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public boolean isIBeaconEnabled() {
        return isIBeaconEnabled;
    }

    public void setIBeaconEnabled(boolean IBeaconEnabled) {
        isIBeaconEnabled = IBeaconEnabled;
    }

    public boolean isEddystoneEnabled() {
        return isEddystoneEnabled;
    }

    public void setEddystoneEnabled(boolean eddystoneEnabled) {
        isEddystoneEnabled = eddystoneEnabled;
    }

    public int getRSSI() {
        return RSSI;
    }

    public void setRSSI(int RSSI) {
        this.RSSI = RSSI;
    }

    public String getBeaconState() {
        return beaconState;
    }

    public void setBeaconState(String beaconState) {
        this.beaconState = beaconState;
    }

}
