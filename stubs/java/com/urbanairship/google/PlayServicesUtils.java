// Stand-in for the push service SDK's Play services check (that SDK is served by no package
// registry): the stand-in services are always there.
package com.urbanairship.google;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public final class PlayServicesUtils {

    private PlayServicesUtils() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
