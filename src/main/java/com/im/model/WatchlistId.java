/*
 * Pairs an episode id with a programme id for one watchlist entry.
 */
package com.im.model;

public class WatchlistId {
    public String episodeId;
    public String programmeId;

    public WatchlistId(String epID, String progID)
    {
        episodeId = epID;
        programmeId = progID;
    }
}
