/*
 * Moves each placed ChoicesWidget's list on by one row per broadcast. The row count is read from
 * ChoicesWidget's content on every tick, and the row for each widget id is kept in a static map.
 * Each widget gets a partial update that only sets its list's scroll position.
 */
package com.im.discovertv.widget;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.im.discovertv.core.R;
import com.im.model.DiscoveryContent;

import java.util.HashMap;

/**
 * Fired by the repeating alarm set in ChoicesWidget.onEnabled. Each tick moves every widget's list
 * on by one row, going back to the top after the last row.
 */
public class WidgetAutoScroller extends BroadcastReceiver {
    /**
     * Current row per widget id. Static, so it lasts for the life of the process; a new process
     * starts every widget again from the top.
     */
    private static HashMap<Integer, Integer> _positions = new HashMap<Integer, Integer>();

    @Override
    public void onReceive(Context context, Intent intent) {
        // The row count comes from the tile list the widget shows. Without content there is
        // nothing to scroll.
        DiscoveryContent content = ChoicesWidget.getDiscoveryContent();
        if (content == null || content.Homepage == null || content.Homepage.size() == 0
                || content.Homepage.get(0).WireTiles == null) {
            return;
        }

        int count = content.Homepage.get(0).WireTiles.size();
        if (count == 0) {
            return;
        }

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Every placed instance of ChoicesWidget is scrolled; with none placed, the loop does
        // nothing.
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, ChoicesWidget.class));

        for (int appWidgetId : appWidgetIds) {
            // With 5 rows the positions run 1, 2, 3, 4, 0, 1, ...
            int position = _positions.containsKey(appWidgetId) ? _positions.get(appWidgetId) : 0;
            // The modulo also brings a stored row back into range if the list has shrunk: a stored
            // 7 with 5 rows becomes (7 + 1) % 5 = 3.
            int next = (position + 1) % count;
            _positions.put(appWidgetId, next);

            RemoteViews views = ChoicesWidget.getWidgetView(context, appWidgetId);
            views.setScrollPosition(R.id.widget_listview, next);

            // A partial update only scrolls the list and leaves the adapter set by ChoicesWidget.
            appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views);
        }
    }
}
