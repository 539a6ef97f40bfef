// Stand-in for the mobile ads SDK banner view (that SDK is served by no package registry). A
// plain FrameLayout, so layouts can inflate it. loadAd never goes to the network: it posts to the
// main Looper a call to the listener's onAdLoaded(), or onAdFailedToLoad(ERROR_CODE_NO_FILL) while
// the test hook failLoads is set.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    /** Test hook: when true, every loadAd reports onAdFailedToLoad(ERROR_CODE_NO_FILL). */
    public static volatile boolean failLoads = false;

    private AdListener adListener;
    private AdRequest lastRequest;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setAdListener(AdListener listener) {
        this.adListener = listener;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    /** The request given to the last loadAd call on this view, or null. */
    public AdRequest getLastRequest() {
        return lastRequest;
    }

    /**
     * The mobile ads SDK throws IllegalStateException when no ad size or ad unit id has been set
     * before loadAd; this stub loads with neither.
     */
    public void loadAd(AdRequest request) {
        lastRequest = request;
        final boolean fail = failLoads;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The listener current when the answer arrives gets it, as the app replaces it
                // just before loading.
                AdListener listener = adListener;
                if (listener == null) {
                    return;
                }
                if (fail) {
                    listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                } else {
                    listener.onAdLoaded();
                }
            }
        });
    }

    /** Test hook: restores the default (succeeding) behaviour. */
    public static void resetTestHooks() {
        failLoads = false;
    }
}
