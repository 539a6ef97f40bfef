// Stand-in for the mobile ads SDK request (that SDK is served by no package registry): an
// immutable holder of the network extras added through its Builder.
package com.google.android.gms.ads;

import com.google.android.gms.ads.mediation.admob.AdMobExtras;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AdRequest {

    public static final int ERROR_CODE_INTERNAL_ERROR = 0;
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final int ERROR_CODE_NETWORK_ERROR = 2;
    public static final int ERROR_CODE_NO_FILL = 3;

    private final List<AdMobExtras> networkExtras;

    private AdRequest(Builder builder) {
        this.networkExtras = Collections.unmodifiableList(new ArrayList<AdMobExtras>(builder.networkExtras));
    }

    public List<AdMobExtras> getNetworkExtras() {
        return networkExtras;
    }

    public static final class Builder {
        private final List<AdMobExtras> networkExtras = new ArrayList<AdMobExtras>();

        public Builder() {
        }

        public Builder addNetworkExtras(AdMobExtras extras) {
            if (extras != null) {
                networkExtras.add(extras);
            }
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
