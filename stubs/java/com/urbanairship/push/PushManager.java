// Stand-in for the push service SDK's push manager (that SDK is served by no package registry):
// it only keeps the settings it is given; no channel is ever registered.
package com.urbanairship.push;

import com.urbanairship.push.notifications.DefaultNotificationFactory;

public class PushManager {

    /** Fixed fake channel id reported by getChannelId(). */
    public static final String STUB_CHANNEL_ID = "stub-channel-id";

    private volatile boolean userNotificationsEnabled;
    private volatile boolean pushEnabled;
    private volatile DefaultNotificationFactory notificationFactory;

    public PushManager() {
    }

    public void setUserNotificationsEnabled(boolean enabled) {
        userNotificationsEnabled = enabled;
    }

    public boolean getUserNotificationsEnabled() {
        return userNotificationsEnabled;
    }

    public void setPushEnabled(boolean enabled) {
        pushEnabled = enabled;
    }

    public boolean isPushEnabled() {
        return pushEnabled;
    }

    public void setNotificationFactory(DefaultNotificationFactory factory) {
        notificationFactory = factory;
    }

    public DefaultNotificationFactory getNotificationFactory() {
        return notificationFactory;
    }

    public String getChannelId() {
        return STUB_CHANNEL_ID;
    }
}
