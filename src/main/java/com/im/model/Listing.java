/*
 * Shared episode fields plus an Android Rect frame; built either from a TileDTO or from an id
 * alone.
 */
package com.im.model;

import android.graphics.Rect;

public class Listing extends CommonEpisodeInfo{

    public Rect Frame;

    public Listing(TileDTO tile) {
        Id = tile.EpisodeId;
        PID = tile.ProgrammeId;
        T = tile.Title;
        Broadcast = new Broadcast(tile.Time, tile.Time, tile.Channel);
    }

    public Listing(String id) {
        Id = id;
    }
}
