/*
 * Turns push notifications on and off through the Urban Airship SDK and records the choice under
 * UA_SETTINGS_ENABLED via the application's SaveFile. Enable does nothing without Google Play
 * services. The first successful call starts the SDK asynchronously and finishes setup in the
 * ready callback, which also stores the instance; later calls just switch push back on. Disable
 * only acts once that instance exists, and IsEnabled reads the saved setting rather than the SDK.
 */
package com.im.serviceclient;

import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.im.discovertv.MyApplication;
import com.im.discovertv.core.R;
import com.urbanairship.UAirship;
import com.urbanairship.google.PlayServicesUtils;
import com.urbanairship.push.notifications.DefaultNotificationFactory;

public class UrbanAirshipManager {

    private UAirship urbanAirship;
    private MyApplication application;

    public UrbanAirshipManager(MyApplication application) {
        super();
        this.application = application;
    }

    public void Enable() {

        int availability = PlayServicesUtils.isGooglePlayServicesAvailable(application.getApplicationContext());
        if (availability == ConnectionResult.SUCCESS) {

            if (urbanAirship == null)
                UAirship.takeOff(application, new UAirship.OnReadyCallback() {
                    @Override
                    public void onAirshipReady(UAirship airship) {
                        // Assigned only here, so urbanAirship stays null until the callback runs,
                        // and until then Disable does nothing.
                        urbanAirship = airship;

                        // Enable
                        application.LoadFile("UA_SETTINGS_ENABLED");
                        application.SaveFile("UA_SETTINGS_ENABLED", "true");
                        urbanAirship.getPushManager().setUserNotificationsEnabled(true);

                        airship.getAirshipConfigOptions().gcmSender = "YOUR_GCM_SENDER_ID";

                        // Notifications are built with the app's notification icon and light-blue
                        // accent color.
                        DefaultNotificationFactory factory = new DefaultNotificationFactory(application.getApplicationContext());
                        factory.setSmallIconId(R.drawable.img_notification_icon);
                        factory.setColor(ContextCompat.getColor(application.getApplicationContext(), R.color.RT_Light_Blue));
                        airship.getPushManager().setNotificationFactory(factory);

                        airship.getPushManager().setPushEnabled(true);

                        UAirship shared = UAirship.shared();
                        String channelId = shared.getPushManager().getChannelId();
                        Log.d("DTV", "My Application Channel ID: " + channelId);

                        // Tells event-bus subscribers that the push setting changed once setup is
                        // complete.
                        application.GetEventBus().post("UA_SETTINGS_CHANGED");
                    }
                });
            else {

                // The SDK is already started, so this re-enables push directly without rebuilding
                // the notification factory.
                urbanAirship.getPushManager().setUserNotificationsEnabled(true);
                urbanAirship.getPushManager().setPushEnabled(true);
                application.SaveFile("UA_SETTINGS_ENABLED", "true");

            }
        }

    }

    public void Disable() {

        if(urbanAirship != null) {
            // Switch off
            urbanAirship.getPushManager().setUserNotificationsEnabled(false);
            urbanAirship.getPushManager().setPushEnabled(false);
            // The saved setting changes only when the SDK instance exists.
            application.SaveFile("UA_SETTINGS_ENABLED", "false");
        }

    }

    public boolean IsEnabled() {
        // Anything other than "false" is considered enabled
        return !application.LoadFile("UA_SETTINGS_ENABLED").equals("false");
    }

}
