// Stand-in for the Play services ad SDK (an ad service, not served here): an ad request.
package com.google.android.gms.ads;

public final class AdRequest {

    public static final class Builder {

        /**
         * The id is ignored; the SDK uses it to serve test ads to that device.
         */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
