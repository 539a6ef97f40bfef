/*
 * A horizontal RecyclerView whose items are treated as 100 dp wide, so callers can scroll it to a
 * pixel x or centre one item. Both scroll methods need setLayoutManager to have been given a
 * LinearLayoutManager first.
 */
package com.im.discovertv.listings;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DayRecyclerView extends RecyclerView {
    private LinearLayoutManager _layoutManager;
    public int CurrentIndex;
    private int itemWidth;

    public DayRecyclerView(Context c){
        this(c, null);
    }

    public DayRecyclerView(Context c, AttributeSet attrs){
        this(c, attrs, 0);
    }

    public DayRecyclerView(Context c, AttributeSet attrs, int defStyle){
        super(c, attrs, defStyle);
        float scale = getResources().getDisplayMetrics().density;
        itemWidth = (int) (100 * scale);
    }

    @Override
    public void setLayoutManager(LayoutManager layout) {
        super.setLayoutManager(layout);
        _layoutManager = (LinearLayoutManager)layout;
    }

    public void scrollTo(int x, int y){
        int offset = x % itemWidth;
        // With density 2, items are 200 px wide: x 450 gives offset 50 and position 2, so item 2
        // starts 50 px left of the edge.
        int position = (x - offset) / itemWidth;
        _layoutManager.scrollToPositionWithOffset(position, -offset);
    }

    public void scrollToPosition(int position){
        // Example: a view 1080 px wide with 200 px items gives offset 440, which centres the item.
        int offset = (this.getWidth() / 2) - (itemWidth / 2);
        _layoutManager.scrollToPositionWithOffset(position, offset);
        CurrentIndex = position;
    }
}
