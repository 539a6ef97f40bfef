/*
 * Static device checks. One tells whether the screen size class is large or bigger, and the other
 * tells whether an active network is connected, showing a toast when it is not.
 */
package com.im.serviceclient;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

public class DeviceMetrics {

    /**
     * Screen size values rise from small through normal and large to xlarge, so >= LARGE counts
     * both large and xlarge screens as tablets.
     */
    public static boolean IsTablet(Context context) {
       return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean IsNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnected();
        // The toast is a side effect of the check, so callers must run it on a thread that can
        // show UI.
        if (!isConnected)
        {
            Toast toast = Toast.makeText(context, "No Internet connection", Toast.LENGTH_LONG);

            toast.show();
        }
        return isConnected;
    }
}
