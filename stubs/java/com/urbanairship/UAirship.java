// Stand-in for the push service SDK entry point (that SDK is served by no package registry).
// takeOff creates the single instance at once (so shared() works right away) and posts the ready
// callback to the main Looper, as the real service answers later. Nothing registers for push.
// Test hook: land() drops the instance so the next takeOff starts afresh.
package com.urbanairship;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.urbanairship.push.PushManager;

public class UAirship {

    private static volatile UAirship sharedAirship;

    private final Application application;
    private final PushManager pushManager = new PushManager();
    private final AirshipConfigOptions configOptions = new AirshipConfigOptions();

    private UAirship(Application application) {
        this.application = application;
    }

    public interface OnReadyCallback {
        void onAirshipReady(UAirship airship);
    }

    public static void takeOff(Application application, final OnReadyCallback callback) {
        final UAirship airship;
        synchronized (UAirship.class) {
            if (sharedAirship == null) {
                sharedAirship = new UAirship(application);
            }
            airship = sharedAirship;
        }
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onAirshipReady(airship);
                }
            });
        }
    }

    /** The instance created by takeOff; throws if takeOff has not been called. */
    public static UAirship shared() {
        UAirship airship = sharedAirship;
        if (airship == null) {
            throw new IllegalStateException("takeOff must be called before shared()");
        }
        return airship;
    }

    public static boolean isFlying() {
        return sharedAirship != null;
    }

    /** Test hook: forgets the instance (and so its push state). */
    public static synchronized void land() {
        sharedAirship = null;
    }

    public Application getApplication() {
        return application;
    }

    public PushManager getPushManager() {
        return pushManager;
    }

    public AirshipConfigOptions getAirshipConfigOptions() {
        return configOptions;
    }
}
