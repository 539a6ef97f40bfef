/*
 * Tests the ChoicesWidget home-screen widget with Robolectric's widget and alarm shadows. Before
 * each test the AppWidgetManager's service is replaced by a proxy that records partial updates,
 * and the widget's static guide, image map and pending count are reset so no state carries over
 * between tests. The first test adds a widget, waits for content and images, checks the rows made
 * by ChoicesWidgetService's factory, fires the repeating alarm to check scrolling, and disables
 * the widget. The second checks that image loading still finishes when downloads fail.
 */
package com.im.discovertv.widget;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.android.internal.appwidget.IAppWidgetService;
import com.im.discovertv.AppTest;
import com.im.discovertv.core.R;
import com.im.model.TileDTO;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChoicesWidgetTest extends AppTest {

	private Application app;
	private AppWidgetManager manager;
	/**
	 * Shadow used to create the widget and get its host view.
	 */
	private ShadowAppWidgetManager widgets;
	/**
	 * Shadow used to read, fire and check the widget's scheduled alarms.
	 */
	private ShadowAlarmManager alarms;
	/** RemoteViews the app sends to the host as partial updates (Robolectric's host has no service). */
	private final List<RemoteViews> partialUpdates = new ArrayList<>();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		manager = AppWidgetManager.getInstance(app);
		widgets = shadowOf(manager);
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// Every call on the proxy returns null; only partiallyUpdateAppWidgetIds is recorded,
		// taking the RemoteViews from its third argument.
		ReflectionHelpers.setField(manager, "mService", Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[]{IAppWidgetService.class}, (proxy, method, args) -> {
					if (method.getName().equals("partiallyUpdateAppWidgetIds")) {
						partialUpdates.add((RemoteViews) args[2]);
					}
					return null;
				}));
		// The widget keeps its guide for the process's life; start each test without one.
		ReflectionHelpers.setStaticField(ChoicesWidget.class, "_content", null);
		// The image map and pending count are static too, so a test would otherwise start with the
		// previous test's images and count.
		ChoicesWidget.images.clear();
		ChoicesWidget.PENDING = 0;
	}

	@Test
	public void addedWidgetListsFirstCategoryTilesAndScrollsOnEachAlarmUntilDisabled() {
		int id = widgets.createWidget(ChoicesWidget.class, R.layout.choices_widget);
		// The wait ends once the guide is set and PENDING is back to 0 after the tile images are
		// requested.
		waitFor("guide and tile images", () -> ChoicesWidget.getDiscoveryContent() != null && ChoicesWidget.PENDING == 0);

		List<TileDTO> tiles = ChoicesWidget.getDiscoveryContent().Homepage.get(0).WireTiles;
		RemoteViewsService.RemoteViewsFactory rows = Robolectric.setupService(ChoicesWidgetService.class)
				.onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		rows.onCreate();
		// Ten rows, each taking its title from the tile at the same index in the first homepage
		// category.
		assertEquals(10, rows.getCount());
		for (int i = 0; i < rows.getCount(); i++) {
			View row = rows.getViewAt(i).apply(app, new FrameLayout(app));
			assertEquals(tiles.get(i).Title, ((TextView) row.findViewById(R.id.choices_widget_row_title)).getText().toString());
			// A bitmap in each row's image view shows the loaded tile images reach the rows.
			assertNotNull(((BitmapDrawable) ((ImageView) row.findViewById(R.id.choices_widget_row_img)).getDrawable()).getBitmap());
		}

		// The scroll alarm repeats every 10000 ms.
		assertEquals(10000, alarms.peekNextScheduledAlarm().interval);
		ListView list = widgets.getViewFor(id).findViewById(R.id.widget_listview);
		for (int expected = 1; expected <= 2; expected++) {
			alarms.fireAlarm(alarms.peekNextScheduledAlarm());
			shadowOf(Looper.getMainLooper()).idle();
			// The latest partial update is applied to the host's view by hand; each alarm must
			// scroll the list one row further, to 1 and then 2.
			partialUpdates.get(partialUpdates.size() - 1).reapply(app, widgets.getViewFor(id));
			assertEquals(expected, shadowOf(list).getSmoothScrolledPosition());
		}

		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(new ComponentName(app, ChoicesWidget.class)));
		shadowOf(Looper.getMainLooper()).idle();
		// Disabling the last widget cancels the scroll alarm.
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void widgetIsRefreshedWhenTileImagesFailToDownload() {
		// With downloads denied every tile image fails, so the wait checks that failures also
		// bring PENDING back to 0; the finally restores downloads on the shared ImageLoader
		// instance for other tests.
		ImageLoader.getInstance().denyNetworkDownloads(true);
		try {
			widgets.createWidget(ChoicesWidget.class, R.layout.choices_widget);
			waitFor("guide and failed tile images", () -> ChoicesWidget.getDiscoveryContent() != null && ChoicesWidget.PENDING == 0);
		} finally {
			ImageLoader.getInstance().denyNetworkDownloads(false);
		}
	}
}
