// Stand-in for the Play services connection result codes (that SDK is served by no package
// registry): only the constant the app reads, with its usual value.
package com.google.android.gms.common;

public final class ConnectionResult {

    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
