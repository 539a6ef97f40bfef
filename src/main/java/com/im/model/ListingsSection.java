/*
 * Pairs a ListingsPeriod with view state: a channel offset, view groups, a Point key, a frame and
 * an in-view flag. The constructor starts Views as an empty list, so it is not null.
 */
package com.im.model;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.ViewGroup;

import java.util.ArrayList;

public class ListingsSection {
    public ListingsPeriod Period;

    public int ChannelOffset = 0;

    public ArrayList<ViewGroup> Views;

    public Point key;

    public Rect Frame;

    public boolean IsInView;

    public ListingsSection(){
        Views = new ArrayList<ViewGroup>();
    }
}
