/*
 * Vertical scroller for the listings grid that is moved only by code, never by touch. Each scroll
 * change is copied onto LinkedListView through onScrollChanged, a ViewTreeObserver callback that
 * fires only after something registers this view as a listener. LinkedListView and rowHeight must
 * both be set, or changes are ignored.
 */
package com.im.discovertv.listings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewTreeObserver;
import android.widget.ListView;
import android.widget.ScrollView;

/**
 * Vertical scroller that ignores its own touches. It keeps LinkedListView on the row under the
 * current y position, so the channel column moves with the grid.
 */
public class VScrollView extends ScrollView implements ViewTreeObserver.OnScrollChangedListener {
    public ListView LinkedListView;
    public int rowHeight;

    public VScrollView(Context context) {
        super(context);
    }

    public VScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event){
        // Returning false drops every touch, so scrolling happens only through calls such as
        // scrollTo.
        return false;
    }

    @Override
    public void onScrollChanged(){
        int y = getScrollY();

        // Splits y into a row index and the pixels into that row. With rowHeight 160, y 500 gives
        // row 3 scrolled 20 px past its top.
        if (LinkedListView != null && rowHeight > 0){
            int offset = y % rowHeight;
            int position = (y - offset) / rowHeight;
            // A negative top pushes the row's top above the list's edge by the scrolled pixels,
            // matching the grid.
            LinkedListView.setSelectionFromTop(position, -offset);
        }
    }

    /**
     * Once the reference is cleared, later scroll changes sync nothing.
     */
    public void ClearData(){
        LinkedListView = null;
    }
}
