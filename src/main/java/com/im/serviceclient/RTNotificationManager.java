/*
 * Schedules, looks up and cancels programme reminders through AlarmManager. Two maps hold the
 * state: _notifcationMap goes from a listing Id to a reminder id string, and _notifcations goes
 * from that string to RTNotificationData with the fire date and offset. SetNotification and
 * CancelNotification update both maps and post Store_Notifications on the EventBus. The two
 * setters reload the maps from JSON, and lookups assume every listing entry has a matching data
 * entry. Each alarm targets NotificationReceiver with a prebuilt Notification in its extras.
 */
package com.im.serviceclient;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.im.discovertv.core.R;
import com.im.discovertv.discovery.DiscoveryActivity;
import com.im.model.Listing;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Contains code related to managing reminders set using Android notifications
 */
public class RTNotificationManager {

    /**
     * Receives Store_Notifications after each add or cancel, so a subscriber can persist both maps
     * through the getters.
     */
    private EventBus _eventBus;
    /**
     * Listing Id to reminder id; the same id string is the key into _notifcations and the request
     * code of both PendingIntents.
     */
    private HashMap<String, String> _notifcationMap;
    private HashMap<String, RTNotificationData> _notifcations;

    /**
     * Returns the live map rather than a copy, so a caller's changes affect the lookups here.
     */
    public HashMap<String, String> getNotificationMap() {
        return _notifcationMap;
    }

    public HashMap<String, RTNotificationData> getNotifications() {
        return _notifcations;
    }

    /**
     * Replaces the map with a JSON object of strings; if parsing throws, both maps are reset to
     * empty and any earlier data is lost.
     */
    public void setNotificationMap(String data) {

        try {
            final Gson gson = new Gson();
            final Type type = new TypeToken<HashMap<String, String>>(){}.getType();
            _notifcationMap = gson.fromJson(data, type);

        }
        catch (Exception ex) {
            _notifcationMap = new HashMap<String, String>();
            _notifcations = new HashMap<String, RTNotificationData>();
        }

    }

    /**
     * Does the same for the id-to-data map; a parse failure also empties the listing map, so both
     * maps end up empty together.
     */
    public void setNotifications(String data) {

        try {
            final Gson gson = new Gson();
            final Type type = new TypeToken<HashMap<String, RTNotificationData>>(){}.getType();
            _notifcations = gson.fromJson(data, type);

        }
        catch (Exception ex) {
            _notifcationMap = new HashMap<String, String>();
            _notifcations = new HashMap<String, RTNotificationData>();
        }

    }



    /**
     * RTNotificationManager constructor
     */
    public RTNotificationManager(EventBus eventBus) {
        // Both maps start empty, so lookups work before any JSON is loaded.
        _eventBus = eventBus;
        _notifcationMap = new HashMap<String,String>();
        _notifcations = new HashMap<String, RTNotificationData>();

    }

    /**
     * Sets a notification on the listings object with an offset in minutes from the start time
     * @param context
     * @param offsetInMinutes
     * @param listing
     */
    public void SetNotification(Context context, int offsetInMinutes, Listing listing) {

        // Current time in milliseconds cast to int keeps only the low 32 bits, so the id can be
        // negative; it serves as both the map key and the request code.
        int id = (int)(new Date().getTime());

        // Allows only one live reminder per listing; a stored one whose fire date has passed is
        // removed by this check and then replaced.
        if(IsNotificationSet(listing.Id)) {
            return;
        }

        final PendingIntent pendingIntent = CreatePendingIntent(context, listing, Integer.toString(id));

        // Fire time is the daylight-adjusted start minus the offset; for example, an offset of 15
        // gives start − 900000 ms. listing.Broadcast must not be null here.
        final long firetime =  ListingsMetrics.AdjustDateForDaylightSavings(listing.Broadcast.GetStartTime().getTime()).getTime() - (offsetInMinutes * 60000);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // RTC_WAKEUP uses wall-clock time and wakes the device to deliver the broadcast.
        alarmManager.set(AlarmManager.RTC_WAKEUP, firetime, pendingIntent);

        // Both maps are written only after the alarm is set; the stored fire date lets later
        // lookups expire the entry.
        _notifcationMap.put(listing.Id,Integer.toString(id));
        _notifcations.put(Integer.toString(id),new RTNotificationData(id,new Date(firetime),listing.Id, offsetInMinutes));

        // Posted last, so subscribers see both maps already updated.
        _eventBus.post("Store_Notifications");

    }

    /**
     * Checks if a notification has been set for this listing
     * @param listingId
     * @return
     */
    public boolean IsNotificationSet(String listingId) {
        // A stored reminder whose fire date is earlier than now counts as not set and is removed
        // from both maps; this removal is not posted to the EventBus.
        if(_notifcationMap.containsKey(listingId)) {
            //check date
            final String id = _notifcationMap.get(listingId);
            // Relies on each listing entry having a data entry under the same reminder id.
            final RTNotificationData data = _notifcations.get(id);

            // Uses strict less-than, so a fire date equal to now still counts as set.
            if(data.getFireDate().getTime() < new Date().getTime())
            {
                _notifcationMap.remove(listingId);
                _notifcations.remove(id);

                return false;
            }

            return true;
        }
        return false;
    }

    /**
     * Gets RTNotificationData containing notification info set for the supplied listing ID, returns null if no notification has been set for this listing
     * @param listingId
     * @return
     */
    public RTNotificationData GetNotification(String listingId) {

        // Follows the same expiry rule as IsNotificationSet but returns the data; null means there
        // is no reminder or it has expired.
        RTNotificationData result = null;

        if(_notifcationMap.containsKey(listingId)) {
            //check date
            final String id = _notifcationMap.get(listingId);
            result = _notifcations.get(id);

            if(result.getFireDate().getTime() < new Date().getTime())
            {
                _notifcationMap.remove(listingId);
                _notifcations.remove(id);
                result = null;
            }

        }

        return result;
    }

    /**
     * Removes the notification from the pending intents
     * @param context
     * @param listing
     */
    public void CancelNotification(Context context, Listing listing) {

        // Does nothing for a listing without a stored reminder, including one already expired and
        // removed by a lookup.
        if(_notifcationMap.containsKey(listing.Id)) {

            final String id = _notifcationMap.get(listing.Id);

            // Rebuilt with the same request code and target class, so it matches the scheduled
            // alarm (matching ignores extras) and cancel finds that alarm.
            final PendingIntent pendingIntent = CreatePendingIntent(context, listing, id);

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            alarmManager.cancel(pendingIntent);

            // The maps are cleared and the change is posted only after the alarm is cancelled.
            _notifcationMap.remove(listing.Id);
            _notifcations.remove(id);

            _eventBus.post("Store_Notifications");
        }
    }

    /**
     * Returns a PendingIntent that will be fired when the notification time has been met
     * @param context
     * @param listing
     * @param id
     * @return
     */
    private PendingIntent CreatePendingIntent(Context context, Listing listing, String id)
    {

        // Target of the alarm broadcast, which carries the reminder id and the prebuilt
        // notification as extras.
        final Intent notificationIntent = new Intent(context, NotificationReceiver.class);

        // Activity opened from the notification, with the listing as JSON under LISTING.
        final Intent resultIntent = new Intent(context, DiscoveryActivity.class);
        final String listingString = new Gson().toJson(listing);
        resultIntent.putExtra("LISTING", listingString);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(resultIntent);
        // Each reminder's content intent has its own request code, so it keeps its own listing.
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        Integer.valueOf(id),
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        // Subtitle is "channel, time" when both exist, only the time when the channel is null, and
        // empty without a Broadcast; for example, channel X at 20:00 gives "X, 8:00PM".
        String subText = "";
        if (listing.Broadcast!=null)
        {
            if(listing.Broadcast.Channel!=null) {
                subText = subText + listing.Broadcast.Channel + ", ";
            }

            SimpleDateFormat sdf = new SimpleDateFormat("h:mma");
            // Uses the same daylight adjustment as the fire time, so the shown time matches the
            // start the alarm was based on.
            subText = subText + sdf.format(ListingsMetrics.AdjustDateForDaylightSavings(listing.Broadcast.GetStartTime().getTime()));
        }

        // Title is BrandTitle, or T when BrandTitle is null; the same PendingIntent is used as
        // both the content intent and the full-screen intent.
        Notification notification = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.img_notification_icon)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher))
                .setAutoCancel(true)
                .setContentTitle(listing.BrandTitle!=null? listing.BrandTitle : listing.T)
                .setContentText(subText)
                .setContentIntent(resultPendingIntent)
                .setLights(ContextCompat.getColor(context, R.color.RT_Light_Blue), 3000, 3000)
                .setFullScreenIntent(resultPendingIntent, true)
                .build();

        notification.flags |= android.app.Notification.FLAG_AUTO_CANCEL;
        // Vibration and sound defaults are added on the built object, since the builder chain
        // above does not set them.
        notification.defaults |= android.app.Notification.DEFAULT_VIBRATE;
        notification.defaults |= android.app.Notification.DEFAULT_SOUND;

        notificationIntent.putExtra("NOTIFICATION_ID", Integer.valueOf(id));
        notificationIntent.putExtra("NOTIFICATION", notification);

        // The reminder id is the broadcast request code, so each reminder gets its own
        // PendingIntent; FLAG_UPDATE_CURRENT replaces the extras of one that already exists.
        return PendingIntent.getBroadcast(context, Integer.valueOf(id), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

/**
 * Stored record for one reminder: its id, fire time, listing Id (kept as the episode ID) and
 * offset in minutes. It is an inner, non-static class, so each instance belongs to an
 * RTNotificationManager.
 */
public class RTNotificationData {
        private int _id;
        private Date _fireDate;
        private String _episodeID;
        private int _offset;

        public RTNotificationData(int id, Date firedate, String episodeID, int offset) {
            _id = id;
            _fireDate = firedate;
            _episodeID = episodeID;
            _offset = offset;
        }

        public int getID() {
            return _id;
        }

        /**
         * Returns the stored Date itself; IsNotificationSet and GetNotification compare it with
         * the current time.
         */
        public Date getFireDate() {
            return _fireDate;
        }

        public String getEpisodeID() {
            return _episodeID;
        }

        public int getOffset() {
            return _offset;
        }
    }
}
