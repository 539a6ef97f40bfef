/*
 * Constants for the width and time span of the listings grid, plus a daylight-saving adjustment
 * that the reminder code applies to broadcast start times.
 */
package com.im.serviceclient;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ListingsMetrics {

    public static int PIXELS_PER_MINUTE = 8;
    public static int PAST_DAYS = 30;
    public static int FUTURE_DAYS = 7;
    public static int PERIOD_LENGTH_HOURS = 6;
    public static int CHANNELS_PER_SECTION = 10;
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000.
     */
    public static long DAY_MILLISECONDS = 86400000;
    public static long DAY_OFFSET_MILLISECONDS = 14400000;

    public static int GetListingsWidth() {
        // Total width in pixels for the whole span; with the defaults, 37 days × 1440 minutes × 8
        // px = 426240 px.
        return (PAST_DAYS + FUTURE_DAYS)*24*60*PIXELS_PER_MINUTE;
    }

    public static int GetPeriodInMilliseconds() {
        // With the default of 6 hours this is 21600000 ms.
        return (PERIOD_LENGTH_HOURS*60*60*1000);
    }

    public static Date AdjustDateForDaylightSavings(Date date) {

        final Date newDate = new Date();

        DateFormat formatter = new SimpleDateFormat();
        // The formatter's default time zone decides. If the date falls in daylight time, one hour
        // (3600000 ms) is added; otherwise the result is a new Date with the same instant.
        if(formatter.getTimeZone().inDaylightTime(date)) {

            newDate.setTime(date.getTime() + (3600*1000));

        }
        else {

            newDate.setTime(date.getTime());

        }

        return newDate;
    }
}
