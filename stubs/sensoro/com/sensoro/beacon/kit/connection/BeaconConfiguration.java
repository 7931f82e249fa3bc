/*
 * Stand-in for the Sensoro beacon SDK, which can't be had: the settings one write sends to a
 * connected beacon. A setting left unset (null) is not written.
 */
package com.sensoro.beacon.kit.connection;

import com.sensoro.beacon.kit.constants.AdvertisingInterval;
import com.sensoro.beacon.kit.constants.TransmitPower;

public class BeaconConfiguration {
    private final AdvertisingInterval advertisingInterval;
    private final TransmitPower transmitPower;
    private final String eddystoneUrl;

    private BeaconConfiguration(Builder builder) {
        advertisingInterval = builder.advertisingInterval;
        transmitPower = builder.transmitPower;
        eddystoneUrl = builder.eddystoneUrl;
    }

    public AdvertisingInterval getAdvertisingInterval() {
        return advertisingInterval;
    }

    public TransmitPower getTransmitPower() {
        return transmitPower;
    }

    public String getEddystoneURL() {
        return eddystoneUrl;
    }

    public static class Builder {
        private AdvertisingInterval advertisingInterval;
        private TransmitPower transmitPower;
        private String eddystoneUrl;

        public Builder setAdvertisingInterval(AdvertisingInterval advertisingInterval) {
            this.advertisingInterval = advertisingInterval;
            return this;
        }

        public Builder setTransmiPower(TransmitPower transmitPower) {
            this.transmitPower = transmitPower;
            return this;
        }

        public Builder setEddystoneURL(String eddystoneUrl) {
            this.eddystoneUrl = eddystoneUrl;
            return this;
        }

        public BeaconConfiguration build() {
            return new BeaconConfiguration(this);
        }
    }
}
