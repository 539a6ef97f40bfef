/*
 * Links TV listings to the device calendar: it finds an existing event for a listing, opens
 * calendar screens to create, edit or view one, and deletes one by id. A listing's title is
 * BrandTitle when present, otherwise T. Its times pass through
 * ListingsMetrics.AdjustDateForDaylightSavings in the lookup and in the create and edit screens,
 * so the lookup window uses the same times that were offered when the event was created.
 * GetCalendarEventID returns the event id that the remove, edit and view methods take, or -1.
 */
package com.im.serviceclient;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.support.v4.content.ContextCompat;

import com.im.model.Listing;

public class Utility {

    // Column indexes in PROJECTION
    private static final int PROJECTION_TITLE_INDEX = 0;
    private static final int PROJECTION_EVENT_ID_INDEX = 1;

    /**
     * Column order must match the two index constants above.
     */
    private static String[] PROJECTION = new String[] {
            CalendarContract.Events.TITLE,
            CalendarContract.Events._ID
    };

    /**
     * Returns the id of the first event lying wholly inside the broadcast window whose title
     * equals the listing's title, ignoring case. Returns -1 when calendar read permission is
     * missing, when there is no broadcast or title, or when nothing matches.
     */
    public static long GetCalendarEventID(Listing listing, Context ctx) {

        int hasPermission = ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_CALENDAR);
        if(hasPermission != PackageManager.PERMISSION_GRANTED) {
            return -1; }

        if(listing.Broadcast == null || (listing.BrandTitle != null ? listing.BrandTitle : listing.T) == null)
            return -1;

        long result = -1;

        ContentResolver cr = ctx.getContentResolver();

        long beginTime = ListingsMetrics.AdjustDateForDaylightSavings(listing.Broadcast.GetStartTime().getTime()).getTime();
        long endTime = ListingsMetrics.AdjustDateForDaylightSavings(listing.Broadcast.GetEndTime().getTime()).getTime();

        // Ensure start and end are not the same
        if(beginTime == endTime) {
            // Widens a zero-length window by 3,600,000 ms. For example, a 20:00–20:00 broadcast is
            // searched as 20:00–21:00.
            endTime += 60 * 60 * 1000; // Add 1 hour
        }

        // Read from calendar
        String selection = "((dtstart >= " + beginTime + ") AND (dtend <= " + endTime + "))";

        // Run query
        Cursor cur;
        // The selection keeps events that start at or after beginTime and end at or before
        // endTime. Both bounds are long values joined into the string, so no selection arguments
        // are passed.
        cur = cr.query(Uri.parse("content://com.android.calendar/events"), PROJECTION,
                selection, null, null);

        if(cur != null) {

            // Scans rows in query order and stops at the first title match. Rows with a null title
            // are passed over.
            boolean retrieveValues = cur.moveToFirst();

            while (retrieveValues) {
                // Get the field values
                String calTitle = cur.getString(PROJECTION_TITLE_INDEX);
                long eventID = cur.getLong(PROJECTION_EVENT_ID_INDEX);

                if (calTitle != null)
                    if (calTitle.equalsIgnoreCase(listing.BrandTitle != null ? listing.BrandTitle : listing.T)) {
                        result = eventID;
                        break;
                    }

                retrieveValues = cur.moveToNext();
            }

            // Reached after either a match or an exhausted cursor, because break only leaves the
            // loop.
            cur.close();
        }

        return result;

    }

    /**
     * Opens the calendar app's insert screen, and nothing is written until the user saves.
     * Location is "Channel, " or empty when no channel is known. Times are set only from a broadcast.
     */
    public static void CreateCalendarViaIntent(Listing listing, Context ctx) {

        // The tracked label is the same title the event will carry.
        GoogleTagManager.TrackEvent("Calendar", "Create Event", (listing.BrandTitle != null ? listing.BrandTitle : listing.T));

        // For example, a channel named News gives the location "News, ".
        String strLocation = "";
        if (listing.Broadcast != null)
            if (listing.Broadcast.Channel != null)
                strLocation += listing.Broadcast.Channel + ", ";

        // Construct event details
        Intent intent = new Intent(Intent.ACTION_INSERT)
                .setData(CalendarContract.Events.CONTENT_URI);
        if (listing.Broadcast != null)
            intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, ListingsMetrics.AdjustDateForDaylightSavings(listing.Broadcast.GetStartTime().getTime()).getTime())
                    .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, ListingsMetrics.AdjustDateForDaylightSavings(listing.Broadcast.GetEndTime().getTime()).getTime());
        intent.putExtra(CalendarContract.Events.TITLE, (listing.BrandTitle != null ? listing.BrandTitle : listing.T))
                .putExtra(CalendarContract.Events.EVENT_LOCATION, strLocation);
        // Nothing is saved until the user confirms in the calendar app.
        ctx.startActivity(intent);

    }

    /**
     * Deletes the event row straight through the content resolver, with no confirmation screen.
     */
    public static void RemoveCalendarEvent(long calendarID, Context ctx) {

        GoogleTagManager.TrackEvent("Calendar", "Remove Event", null);

        ContentResolver cr = ctx.getContentResolver();
        ContentValues values = new ContentValues();
        Uri deleteUri = null;
        deleteUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, calendarID);
        int rows = cr.delete(deleteUri, null, null);

    }

    /**
     * Opens the existing event for editing, prefilled with the listing's current times (when it has
     * a broadcast), title and location.
     */
    public static void EditCalendarEvent(Listing listing, long calendarID, Context ctx) {

        GoogleTagManager.TrackEvent("Calendar", "Edit Event", null);

        String strLocation = "";
        if (listing.Broadcast != null)
            if (listing.Broadcast.Channel != null)
                strLocation += listing.Broadcast.Channel + ", ";

        // The event is addressed by calendarID appended to the events content URI.
        Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, calendarID);
        Intent intent = new Intent(Intent.ACTION_EDIT).setData(uri);
        if (listing.Broadcast != null)
            intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, ListingsMetrics.AdjustDateForDaylightSavings(listing.Broadcast.GetStartTime().getTime()).getTime())
                    .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, ListingsMetrics.AdjustDateForDaylightSavings(listing.Broadcast.GetEndTime().getTime()).getTime());
        intent.putExtra(CalendarContract.Events.TITLE, (listing.BrandTitle != null ? listing.BrandTitle : listing.T))
                .putExtra(CalendarContract.Events.EVENT_LOCATION, strLocation);
        ctx.startActivity(intent);

    }

    /**
     * Needs only the event id, because the calendar app shows its own stored details.
     */
    public static void ViewCalendarEvent(long calendarID, Context ctx) {

        GoogleTagManager.TrackEvent("Calendar", "View Event", null);

        Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, calendarID);
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setData(uri);
        ctx.startActivity(intent);

    }

}
