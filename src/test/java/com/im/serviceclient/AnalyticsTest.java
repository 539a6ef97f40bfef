/*
 * Opens DiscoveryActivity and checks the analytics it reports: screen views and menu events pushed
 * to DataLayer, and keys set in Crashlytics. pushed scans the recorded DataLayer maps for an event
 * whose key holds a given value. Both recorders are cleared after the Tag Manager container and
 * Crashlytics kit are checked, so only this activity's records count.
 */
package com.im.serviceclient;

import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.ListView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.im.discovertv.AppTest;
import com.im.discovertv.core.R;
import com.im.discovertv.discovery.DiscoveryActivity;

import io.fabric.sdk.android.Fabric;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest extends AppTest {

	/**
	 * A map matches only if both its event and the given key equal the expected strings; a missing
	 * key never matches, since equals on null is false.
	 */
	private static boolean pushed(String event, String key, String value) {
		// Locks the recorded list while scanning, so code that also synchronizes on it cannot
		// change it mid-loop.
		synchronized (DataLayer.pushed) {
			for (Map<String, Object> m : DataLayer.pushed) {
				if (event.equals(m.get(DataLayer.EVENT_KEY)) && value.equals(m.get(key))) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void discoveryScreensMenuEventsAndCrashKeysReachTheStandIns() {
		TagManager tags = TagManager.getInstance(RuntimeEnvironment.getApplication());
		assertEquals("GTM-0000000", tags.getContainerId());
		assertEquals(R.raw.gtm_default_container, tags.getDefaultContainerResourceId());
		assertNotNull(Fabric.getKit(Crashlytics.class));
		DataLayer.clearRecorded();
		Crashlytics.clearRecorded();

		DiscoveryActivity activity = Robolectric.buildActivity(DiscoveryActivity.class).setup().get();
		// The category screen view is pushed once content has loaded, so the test waits for it.
		waitFor("category screen view", () -> pushed("GA_View", "screenName", "Discovery - 10 BEST TODAY"));
		assertEquals("Discovery", Crashlytics.getKey("Current_Activity"));
		assertEquals("Discovery", Crashlytics.getKey("Current_Fragment"));
		// The URL key holds the local API base the app requests from.
		assertTrue(String.valueOf(Crashlytics.getKey("URL")).startsWith("http://localhost/api/"));

		((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START, false);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(pushed("GA_View", "screenName", "Settings"));

		// Taken before the click so the check below proves the click dispatched exactly once.
		int dispatched = tags.getDispatchCount();
		ListView menu = activity.findViewById(R.id.left_drawer);
		menu.performItemClick(null, 9, 9); // Website row
		assertTrue(pushed("GA_Event", "eventLabel", "http://localhost"));
		// The last pushed map is the website event, naming its action.
		assertEquals("Website", DataLayer.pushed.get(DataLayer.pushed.size() - 1).get("eventAction"));
		assertEquals(dispatched + 1, tags.getDispatchCount());
		assertEquals("Click_Website", Crashlytics.getKey("Last_UI_Action"));
	}
}
