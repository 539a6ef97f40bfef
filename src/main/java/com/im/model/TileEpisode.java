/*
 * Tile variant that adds a channel, a time, an episode id and a channel list.
 */
package com.im.model;

import java.util.List;

public class TileEpisode extends Tile {
    public String Channel;
    public String Time;
    public String EpisodeId;
    public List<Channel> Channels;
}
