/*
 * Holds one airing of a programme: start and end times as text, a channel name and a bit set of
 * flags. GetStartTime and GetEndTime parse the S and E strings into Calendar objects. IsPadding
 * and IsChoice each test one bit of Flags through BroadcastFlags.IsSet.
 */
package com.im.model;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class Broadcast {

    /**
     * Start time as text, turned into a Calendar by GetStartTime; a T between the date and the
     * time is accepted.
     */
    public String S;
    public String E;
    public String Channel;
    /**
     * Bit set tested against the mask constants below; for example, Flags 0x6 sets both 0x2 and
     * 0x4, so IsChoice and IsPadding both return true.
     */
    public long Flags;
    public List<Channel> Channels;

    public Broadcast(String startTime, String endTime, String channel){
        S = startTime;
        E = endTime;
        Channel = channel;
    }

    private final long RepeatMask  =         0x1;
    private final long RtChoiceMask =        0x2;
    private final long PaddingMask =         0x4;
    private final long NewSeriesMask =       0x8;
    private final long HDMask =              0x10;
    private final long SubtitledMask =       0x20;
    private final long WidescreenMask =      0x40;
    private final long AudioDescribedMask =  0x80;
    private final long BlackAndWhiteMask =   0x100;
    private final long SignedMask =         0x200;
    private final long SurroundMask =         0x400;
    private final long LiveMask =             0x800;


    public Calendar GetStartTime(){
        // Text in the form yyyy-MM-ddTHH:mm:ss has its T replaced by a space to match this
        // pattern, and it is parsed in the device's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date();
        Calendar cal = Calendar.getInstance();
        try {
            date = sdf.parse(S.replace("T"," "));
            cal.setTime(date);
        }  catch(Exception e){
            // unparseable or missing times fall back to the current time
        }
        return cal;
    }

    /**
     * Parses E the same way GetStartTime parses S; Listing(TileDTO) gives S and E the same string,
     * so both calendars come out equal there.
     */
    public Calendar GetEndTime(){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date();
        Calendar cal = Calendar.getInstance();
        try {
            date = sdf.parse(E.replace("T"," "));
            cal.setTime(date);
        }  catch(Exception e){
            // unparseable or missing times fall back to the current time
        }
        return cal;
    }

    public boolean IsPadding(){
        return BroadcastFlags.IsSet(Flags, PaddingMask);
    }

    public boolean IsChoice(){
        return BroadcastFlags.IsSet(Flags, RtChoiceMask);
    }
}
