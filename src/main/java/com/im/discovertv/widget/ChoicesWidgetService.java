package com.im.discovertv.widget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * Supplies the list item views for the widget's ListView through ChoicesWidgetProvider. The intent
 * carries the widget id that updateWidgetListView put into it.
 */
public class ChoicesWidgetService extends RemoteViewsService {
	
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);

        // We pass the Context of our Service instead of widget provider
        return new ChoicesWidgetProvider(getApplicationContext(), intent);
    }
}
