/*
 * Holds one peripheral's advertisement state: rssi, MAC, last sighting time, scan interval, name,
 * battery and the frames decoded from its broadcasts. updateFrames decodes a raw scan record,
 * checks it carries the data its frame type needs, and builds a frame object. iBeacon, UID and URL
 * frames are static and stored once unless an equal one is already held; TLM, light,
 * humidity-temperature and acceleration frames are dynamic and replace the previous frame of their
 * type. A device info frame sets name and battery instead of being stored. getAdvFrames merges
 * static and dynamic frames into one list.
 */
package com.melrelix.beaconplus.sdk;

import com.melrelix.beaconplus.sdk.Utils.FrameUtils;
import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.enums.FrameType;
import com.melrelix.beaconplus.sdk.frames.AccFrame;
import com.melrelix.beaconplus.sdk.frames.DeviceInfoFrame;
import com.melrelix.beaconplus.sdk.frames.HTFrame;
import com.melrelix.beaconplus.sdk.frames.IBeaconFrame;
import com.melrelix.beaconplus.sdk.frames.LightFrame;
import com.melrelix.beaconplus.sdk.frames.MinewFrame;
import com.melrelix.beaconplus.sdk.frames.TlmFrame;
import com.melrelix.beaconplus.sdk.frames.UidFrame;
import com.melrelix.beaconplus.sdk.frames.UrlFrame;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MTFrameHandler {

    /**
     * Reused output buffer: getAdvFrames refills it on each call and returns this same list.
     */
    private ArrayList<MinewFrame> advFrames;

    private ArrayList<MinewFrame> staticFrames;

    /**
     * Latest frame per dynamic type, keyed by the frame type's value.
     */
    private HashMap<Integer, MinewFrame> dynamicFrames;

    private boolean connectable;

    /**
     * Stays "Unnamed" until a device info frame supplies a name.
     */
    private String name = "Unnamed";

    private boolean hasDeviceInfoFrame;

    private int battery;

    private String mac;

    private long lastUpdate;

    private int rssi;

    private int scanInterval;


    public MTFrameHandler() {
        this.advFrames = new ArrayList<>();

        this.staticFrames = new ArrayList<>();


        this.dynamicFrames = new HashMap<>();

    }


    /**
     * Static frames come first; dynamic frames follow in HashMap order, which is not fixed.
     */
    public ArrayList<MinewFrame> getAdvFrames() {
        advFrames.clear();
        advFrames.addAll(staticFrames);

        advFrames.addAll(dynamicFrames.values());

        return advFrames;
    }



    public int getBattery() {
        return battery;
    }

    public long getLastUpdate() {
        return lastUpdate;
    }

    public String getMac() {
        return mac;
    }

    public String getName() {
        return name;
    }

    public int getRssi() {
        return rssi;
    }

    public int getScanInterval() {
        return scanInterval;
    }

    public boolean isConnectable() {
        return connectable;
    }

    public boolean isHasDeviceInfoFrame() {
        return hasDeviceInfoFrame;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public void setConnectable(boolean connectable) {
        this.connectable = connectable;
    }

    public void setHasDeviceInfoFrame(boolean hasDeviceInfoFrame) {
        this.hasDeviceInfoFrame = hasDeviceInfoFrame;
    }

    public void setLastUpdate(long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public void setScanInterval(int scanInterval) {
        this.scanInterval = scanInterval;
    }

    public void updateFrames(byte[] scanRecord) {


        FrameType type = FrameUtils.getFrameType(scanRecord);
        JSONObject object = Tools.decodeAdvData(scanRecord);
        // A record that cannot be decoded is dropped and leaves all stored frames as they were.
        if (object == null) {
            return;
        }
        String serviceData = null;
        try {
            // getString throws when the key is absent, so a record without service data leaves
            // serviceData null.
            serviceData = object.getString("serviceData");
        } catch (JSONException e) {
            // no service data in this advertisement
        }
        String manufacturerData = null;
        try {
            manufacturerData = object.getString("manufacturerData");
        } catch (JSONException e) {
            // no manufacturer data in this advertisement
        }

        if (type == FrameType.FrameiBeacon) {
            // The first 8 characters of the manufacturer data are skipped below, so shorter data
            // cannot hold an iBeacon frame.
            if (manufacturerData == null || manufacturerData.length() < 8) {
                return;
            }
        } else if (serviceData == null) {
            return;
        }

        // Static frames are kept once each; dynamic frames are replaced per frame type.
        switch (type) {
            case FrameiBeacon:
                // The scan for an equal frame and the add happen under one lock on staticFrames.
                synchronized (staticFrames) {

                    IBeaconFrame frame = new IBeaconFrame();

                    frame.updateValueWithData(manufacturerData.substring(8));

                    boolean exist = false;
                    // Once stored, a static frame is never updated or removed here; an equal new
                    // frame is discarded.
                    for (MinewFrame minewFrame : staticFrames) {


                        if (minewFrame.isaSameFrame(frame)) {
                            exist = true;
                            break;
                        }

                    }

                    if (!exist) {
                        staticFrames.add(frame);
                    }
                }

                break;

            case FrameUID:
                synchronized (staticFrames) {

                    UidFrame frame = new UidFrame();
                    frame.updateValueWithData(serviceData);

                    boolean exist = false;
                    for (MinewFrame minewFrame : staticFrames) {


                        if (minewFrame.isaSameFrame(frame)) {
                            exist = true;
                            break;
                        }

                    }

                    if (!exist) {
                        staticFrames.add(frame);
                    }
                }

                break;
            case FrameURL:
                synchronized (staticFrames) {

                    UrlFrame frame = new UrlFrame();
                    frame.updateValueWithData(serviceData);

                    boolean exist = false;
                    for (MinewFrame minewFrame : staticFrames) {


                        if (minewFrame.isaSameFrame(frame)) {
                            exist = true;
                            break;
                        }

                    }

                    if (!exist) {
                        staticFrames.add(frame);
                    }
                }

                break;
            case FrameTLM:
                TlmFrame frame = new TlmFrame();
                frame.updateValueWithData(serviceData);
                // put replaces the earlier frame of the same type, so only the newest reading is
                // kept.
                dynamicFrames.put(type.getValue(), frame);
                break;
            case FrameLightSensor:
                LightFrame lightFrame = new LightFrame();
                lightFrame.updateValueWithData(serviceData);
                dynamicFrames.put(type.getValue(), lightFrame);
                break;
            case FrameHTSensor:
                HTFrame htFrame = new HTFrame();
                htFrame.updateValueWithData(serviceData);
                dynamicFrames.put(type.getValue(), htFrame);
                break;
            case FrameAccSensor:
                AccFrame accFrame = new AccFrame();
                accFrame.updateValueWithData(serviceData);
                dynamicFrames.put(type.getValue(), accFrame);
                break;
            case FrameDeviceInfo:
                DeviceInfoFrame deviceInfoFrame = new DeviceInfoFrame();
                deviceInfoFrame.updateValueWithData(serviceData);

                // The decoded frame itself is not kept; only its name and battery are copied.
                name = deviceInfoFrame.name;
                battery = deviceInfoFrame.battery;
                hasDeviceInfoFrame = true;
                break;
            // Other types, such as config frames, change nothing here.
            default:
                break;
        }


    }
}
