// Stand-in for the mobile ads SDK network-extras holder (that SDK is served by no package
// registry): no request goes out, so the Bundle is not kept.
package com.google.android.gms.ads.mediation.admob;

import android.os.Bundle;

public final class AdMobExtras {

    public AdMobExtras(Bundle extras) {
    }
}
