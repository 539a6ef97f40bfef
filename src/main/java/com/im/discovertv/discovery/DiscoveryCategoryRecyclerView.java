/*
 * RecyclerView subclass used for the discovery category list that keeps its own reference to the
 * layout manager it is given.
 */
package com.im.discovertv.discovery;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DiscoveryCategoryRecyclerView extends RecyclerView
{
    private int itemWidth;
    private LinearLayoutManager _layoutManager;


    public DiscoveryCategoryRecyclerView(Context context) {
        this(context, null);
    }

    public DiscoveryCategoryRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DiscoveryCategoryRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    @Override
    public void setLayoutManager(LayoutManager layout) {
        super.setLayoutManager(layout);
        // The cast requires a LinearLayoutManager or a subclass of it; any other layout manager
        // throws ClassCastException here.
        this._layoutManager = (LinearLayoutManager)layout;
    }

}
