// Stand-in for the push service SDK's push manager (that SDK is served by no package registry):
// it keeps whether push is enabled; no channel is ever registered.
package com.urbanairship.push;

import com.urbanairship.push.notifications.DefaultNotificationFactory;

public class PushManager {

    private volatile boolean pushEnabled;

    public void setUserNotificationsEnabled(boolean enabled) {
    }

    public void setPushEnabled(boolean enabled) {
        pushEnabled = enabled;
    }

    public boolean isPushEnabled() {
        return pushEnabled;
    }

    public void setNotificationFactory(DefaultNotificationFactory factory) {
    }

    public String getChannelId() {
        // Fixed here; the push SDK gives null before channel registration.
        return "stub-channel-id";
    }
}
