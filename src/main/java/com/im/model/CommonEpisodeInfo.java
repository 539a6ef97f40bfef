/*
 * Fields shared by Episode and Listing, which both extend this class. Listing(TileDTO) fills Id,
 * PID, T and Broadcast, and RTNotificationManager reads Id, Broadcast, BrandTitle and T when it
 * builds reminders.
 */
package com.im.model;

import java.util.List;

public class CommonEpisodeInfo {

    public String Id;
    public String WebUrl;
    public String T;
    public String Image;
    public String BrandTitle;
    public String D;
    public String Genres;
    public String SPZ;
    public String SN;
    public String EN;
    public String PID;
    public String PaId;
    public FilmDetails FilmDetails;
    public Broadcast Broadcast;
    public List<Broadcast> Broadcasts;
    public Catchup Catchup;
    public int EpisodesInSeries;
    public String BroadcastId;
}
