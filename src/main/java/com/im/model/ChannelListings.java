/*
 * Data holder that wraps the Listing entries for one channel in a period.
 */
package com.im.model;

import java.util.ArrayList;

public class ChannelListings {
    public ArrayList<Listing> Listings;
}
