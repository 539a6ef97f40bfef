/*
 * A horizontal scroll view that handles no touches itself and is moved through scrollTo. On each
 * scroll-changed callback it reports the position to ScrollEvents, mirrors x onto
 * linkedScrollView, moves the day strip when a day boundary is crossed, and reports Completed once
 * movement stops or x reaches Target. ClearData drops its links to the other views.
 */
package com.im.discovertv.listings;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;

import com.im.serviceclient.ListingsMetrics;

public class HScrollView extends HorizontalScrollView implements ViewTreeObserver.OnScrollChangedListener {
    public OnScrollEvent ScrollEvents;
    /**
     * Scroll x that triggers Completed when reached; it is then set to -1.
     */
    public int Target;
    public RecyclerView dayScrollView;
    public RecyclerView linkedScrollView;
    public boolean IsDragging = false;

    private int currentDayOffset = 0;
    private float _lastXPosition = 0;
    private float _lastYPosition = 0;
    private boolean IsScrolling = false;
    private boolean ShouldUpdateEvent = false;

    public HScrollView(Context context) {
        super(context);
    }

    public HScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event){
        // Returning false leaves touch handling to other views.
        return false;
    }


    @Override
    public void scrollTo(int x, int y){
        super.scrollTo(x, y);
    }

    @Override
    public void onScrollChanged(){
        float x = getScrollX();
        float y = getScrollY();

        if (ScrollEvents != null) ScrollEvents.DidScroll(x, y);
        if (linkedScrollView != null) linkedScrollView.scrollTo((int) x, 0);

        if (x == Target){
            Target = -1;
            if (ScrollEvents != null) ScrollEvents.Completed();
        }

        // A callback at an unchanged position marks scrolling as stopped; movement arms one later
        // Completed event.
        if (x == _lastXPosition && y == _lastYPosition){
            IsScrolling = false;
        } else{
            IsScrolling = true;
            ShouldUpdateEvent = true;
        }

        // Update Day
        if (!IsDragging){
            // Pixels per day: the listings width divided by the number of days, times scale. With
            // a 1000 px day, x 2500 lands in day 2.
            int dayWidth = (int) (ListingsMetrics.GetListingsWidth() / (ListingsMetrics.PAST_DAYS + ListingsMetrics.FUTURE_DAYS) * ListingsActivity.scale);

            int offset = ((int) x) % dayWidth;
            int dayOffset = (((int) x) - offset) / dayWidth;

            if (dayOffset != currentDayOffset){
                currentDayOffset = dayOffset;
                // Needs dayScrollView set, with a DayAdapter, whenever not dragging.
                DayAdapter adapter = (DayAdapter)dayScrollView.getAdapter();
                adapter.UpdatePosition(currentDayOffset);
                dayScrollView.scrollToPosition(currentDayOffset);
            }

            if (!IsScrolling && ShouldUpdateEvent){
                if (ScrollEvents != null) ScrollEvents.Completed();
                ShouldUpdateEvent = false;
            }
        }else{
            // While dragging, Completed is deferred until a stopped position is seen after the
            // drag.
            ShouldUpdateEvent = true;
        }

        _lastXPosition = x;
        _lastYPosition = y;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt){
        super.onScrollChanged(l, t, oldl, oldt);
    }

    public void ClearData(){
        linkedScrollView = null;
        ScrollEvents = null;
        dayScrollView = null;
    }

    public interface OnScrollEvent {
        void DidScroll(float x, float y);
        void Completed();
    }
}
