// Stand-in for the mobile ads SDK request (that SDK is served by no package registry): nothing is
// requested from a network, so the extras added through its Builder are not kept.
package com.google.android.gms.ads;

import com.google.android.gms.ads.mediation.admob.AdMobExtras;

public final class AdRequest {

    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {

        public Builder addNetworkExtras(AdMobExtras extras) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
