// Stand-in for the push service SDK's notification factory (that SDK is served by no package
// registry): it only keeps the icon and colour it is given.
package com.urbanairship.push.notifications;

import android.content.Context;

public class DefaultNotificationFactory {

    private final Context context;
    private int smallIconId;
    private int color;

    public DefaultNotificationFactory(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void setSmallIconId(int smallIconId) {
        this.smallIconId = smallIconId;
    }

    public int getSmallIconId() {
        return smallIconId;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }
}
