// Stand-in for the push service SDK's Play services check (that SDK is served by no package
// registry). It answers the static test hook `availability` (SUCCESS unless a test changes it).
package com.urbanairship.google;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public final class PlayServicesUtils {

    /** Test hook: the value isGooglePlayServicesAvailable returns. */
    public static volatile int availability = ConnectionResult.SUCCESS;

    private PlayServicesUtils() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return availability;
    }
}
