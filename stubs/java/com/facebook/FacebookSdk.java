// Stand-in for the social-sharing SDK's initialiser (that SDK is served by no package registry):
// there is nothing to set up.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
    }
}
