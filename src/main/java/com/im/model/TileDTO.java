/*
 * Tile record used in Category.WireTiles and by Listing(TileDTO), which copies its episode and
 * programme ids, title, time and channel. GetStartTime parses Time the same way Broadcast parses
 * its times. The nested Behaviour holds an action code, a label and a link.
 */
package com.im.model;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TileDTO {

    public enum TileType {
        Feature,
        Episode,
        Catchup,
        Advertising
    }

    public String Title;
    public String Subtitle;
    public String Label;
    public Behaviour Inline;
    public Behaviour Full;

    /**
     * Kept as an int rather than as a TileType value.
     */
    public int Type;

    public int Number;
    public boolean IsHero;
    public String Channel;
    public String Time;
    public String PaId;
    public String ProgrammeId;
    public String EpisodeId;
    public String ImageUrl;
    public String Outlet;
    public String Provider;
    public List<Channel> Channels;
    public String UnitId;

    public enum Action {
        None,
        Video_YouTube,
        Video_Brightcove,
        Webview,
        Link,
        EpisodeLink
    }

    /**
     * Replaces the T in Time with a space and parses it as yyyy-MM-dd HH:mm:ss; if Time is null or
     * cannot be parsed, the existing fallback keeps the current time.
     */
    public Calendar GetStartTime(){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date();
        Calendar cal = Calendar.getInstance();
        try {
            date = sdf.parse(Time.replace("T"," "));
            cal.setTime(date);
        }  catch(Exception e){
            // unparseable or missing times fall back to the current time
        }
        return cal;
    }

    /**
     * An inner, non-static class, so each Behaviour instance needs an enclosing TileDTO before it
     * can be created; its Action is a plain int, not the Action enum.
     */
    public class Behaviour {
        public int Action;
        public String Label;
        public String Link;
    }
}
