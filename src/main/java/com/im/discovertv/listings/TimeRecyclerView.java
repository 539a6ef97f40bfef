package com.im.discovertv.listings;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * Horizontal time strip of fixed-width items, so a pixel offset maps straight to an item index and
 * an in-item offset.
 */
public class TimeRecyclerView extends RecyclerView
{
	private int itemWidth;
	private LinearLayoutManager _layoutManager;

	public TimeRecyclerView(Context context)
	{
		this(context, null);
	}

	public TimeRecyclerView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public TimeRecyclerView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		float scale = getResources().getDisplayMetrics().density;
		// Items are 480dp wide, e.g. density 2.0 gives 960px.
		itemWidth = (int)(480.0F * scale);
	}


	@Override
	public void setLayoutManager(LayoutManager layout)
	{
		super.setLayoutManager(layout);
		// Only a LinearLayoutManager is accepted; any other type throws here, and scrollTo fails
		// if none has been set.
		_layoutManager = (LinearLayoutManager) layout;
	}

	@Override
	public void scrollTo(int x, int y)
	{
		// Calculate the left-most item visible from the x-value provided
		int remainder = x % itemWidth;
		// For example, x = 2000 with 960px items gives remainder 80, so item 2 is shown shifted
		// 80px left.
		int left = (x - remainder) / itemWidth;

		// The remainder is the number of pixels from the left side
		// of the screen that the left item will be displayed at, so
		// set that as the offset.
		_layoutManager.scrollToPositionWithOffset(left, -remainder);
	}
}
