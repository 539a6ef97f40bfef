// Stand-in for the push service SDK entry point (that SDK is served by no package registry).
// takeOff creates the single instance at once (so shared() works right away) and posts the ready
// callback to the main Looper, as the real service answers later. Nothing registers for push.
package com.urbanairship;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.urbanairship.push.PushManager;

public class UAirship {

    private static UAirship sharedAirship;

    private final PushManager pushManager = new PushManager();
    private final AirshipConfigOptions configOptions = new AirshipConfigOptions();

    public interface OnReadyCallback {
        void onAirshipReady(UAirship airship);
    }

    public static synchronized void takeOff(Application application, final OnReadyCallback callback) {
        if (sharedAirship == null) {
            sharedAirship = new UAirship();
        }
        final UAirship airship = sharedAirship;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onAirshipReady(airship);
            }
        });
    }

    public static synchronized UAirship shared() {
        // Returns null before any takeOff call in this stub, where the push SDK throws
        // IllegalStateException.
        return sharedAirship;
    }

    public PushManager getPushManager() {
        return pushManager;
    }

    public AirshipConfigOptions getAirshipConfigOptions() {
        return configOptions;
    }
}
