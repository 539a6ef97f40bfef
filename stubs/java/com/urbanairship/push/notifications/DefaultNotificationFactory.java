// Stand-in for the push service SDK's notification factory (that SDK is served by no package
// registry): no push arrives, so the icon and colour it is given are not kept.
package com.urbanairship.push.notifications;

import android.content.Context;

public class DefaultNotificationFactory {

    public DefaultNotificationFactory(Context context) {
    }

    public void setSmallIconId(int smallIconId) {
    }

    public void setColor(int color) {
    }
}
