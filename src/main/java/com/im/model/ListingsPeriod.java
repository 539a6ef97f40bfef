/*
 * Data holder for one period of listings, with one ChannelListings entry per array slot.
 */
package com.im.model;

public class ListingsPeriod {
    public ChannelListings[] Channels;
}
