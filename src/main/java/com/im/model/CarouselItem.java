/*
 * Data holder for one carousel entry, with display text, an image, a channel list and an attached
 * Listing.
 */
package com.im.model;

import java.util.List;

public class CarouselItem {
    public List<Channel> Channels;
    public String Title;
    public String Subtitle;
    public String Id;
    public String Time;
    public String Image;
    public String ChannelNames;
    public boolean HasSubtextFirst;
    public Listing Listing;
}
