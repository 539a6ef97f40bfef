/*
 * Stamps each listing's broadcast with a channel name. It pairs the period's channel listings with
 * the channels array by position and modifies the period in place before returning the same
 * object.
 */
package com.im.serviceclient;

import android.util.Log;

import com.im.model.Channel;
import com.im.model.ChannelListings;
import com.im.model.Listing;
import com.im.model.ListingsPeriod;

public class ScheduleCombiner {

    public static ListingsPeriod Combine(ListingsPeriod period, Channel[] channels) {

        if(period.Channels != null) {

            int cI = 0;
            for (ChannelListings cl : period.Channels) {

                // With fewer names than listing groups, the remaining groups stay unnamed. For
                // example, 3 groups and 2 channels label the first two and return on the third.
                if(channels.length <= cI) {
                    Log.d("DTV", "CHANNEL NULL");
                    return period;
                }
                String ChannelName = channels[cI].Name;

                if(cl.Listings != null)
                    for(Listing l : cl.Listings) {
                        if(l.Broadcast != null)
                            l.Broadcast.Channel = ChannelName;
                    }

                cI++;

            }

        } else {
            Log.d("DTV", "Channels Null");
        }

        return period;

    }
}
