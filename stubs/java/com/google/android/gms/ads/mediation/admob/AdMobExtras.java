// Stand-in for the mobile ads SDK network-extras holder (that SDK is served by no package
// registry): it only keeps the Bundle it is given.
package com.google.android.gms.ads.mediation.admob;

import android.os.Bundle;

public final class AdMobExtras {

    private final Bundle extras;

    public AdMobExtras(Bundle extras) {
        this.extras = extras != null ? new Bundle(extras) : new Bundle();
    }

    public Bundle getExtras() {
        return extras;
    }
}
