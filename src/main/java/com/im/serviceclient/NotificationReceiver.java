/*
 * Takes a prebuilt Notification and its id from the alarm's intent extras and posts them through
 * the system NotificationManager.
 */
package com.im.serviceclient;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Fired by the reminder alarm set in RTNotificationManager. Posts the Notification carried in the
 * intent under the id it was scheduled with, so a later post with the same id replaces it.
 */
public class NotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Notification notification = intent.getParcelableExtra("NOTIFICATION");
        // A missing id falls back to 0, so such posts share one slot and replace one another.
        int id = intent.getIntExtra("NOTIFICATION_ID", 0);

        // An intent with no Notification extra posts nothing.
        if (notification != null) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(id, notification);
        }
    }
}
