// Stand-in for the mobile ads SDK listener (that SDK is served by no package registry): the
// callbacks the app overrides, all empty by default.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }
}
