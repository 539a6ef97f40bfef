/*
 * Checks when DiscoveryActivity shows the rate-me prompt and what its buttons do, by writing
 * RateMe's counters into the "rate_me" preferences before each launch. setUp clears them,
 * installStore adds a package to the shadow package manager, and launch returns a dialog only if a
 * new one was shown. The rules covered: a store package must be installed, there must be enough
 * launches and days, and each button changes when, or whether, the prompt returns.
 */
package com.im.serviceclient;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.im.discovertv.AppTest;
import com.im.discovertv.discovery.DiscoveryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RateMeTest extends AppTest {

	/**
	 * Milliseconds in a day: 24 × 60 × 60 × 1000.
	 */
	private static final long DAY = 86400000L;

	private Application app;
	private SharedPreferences prefs;
	private DiscoveryActivity lastActivity;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		prefs = app.getSharedPreferences("rate_me", Context.MODE_PRIVATE);
		prefs.edit().clear().commit();
	}

	private void installStore(String packageName) {
		PackageInfo store = new PackageInfo();
		store.packageName = packageName;
		store.applicationInfo = new ApplicationInfo();
		store.applicationInfo.packageName = packageName;
		shadowOf(app.getPackageManager()).installPackage(store);
	}

	/** Counters as RateMe stores them: launches so far and the first launch this many days ago. */
	private void launched(int launches, int daysAgo) {
		// daysAgo * DAY is computed as long, e.g. 8 days is 691,200,000 ms before now.
		prefs.edit().putInt("PREF_TOTAL_LAUNCH_COUNT", launches)
				.putLong("PREF_TIME_OF_ABSOLUTE_FIRST_LAUNCH", System.currentTimeMillis() - daysAgo * DAY).commit();
	}

	/** Starts DiscoveryActivity and returns the rate prompt it opened, or null. */
	private AlertDialog launch() {
		// Dialog counts are compared because getLatestDialog would still return an earlier prompt.
		int before = ShadowDialog.getShownDialogs().size();
		lastActivity = Robolectric.buildActivity(DiscoveryActivity.class).setup().get();
		return ShadowDialog.getShownDialogs().size() > before ? (AlertDialog) ShadowDialog.getLatestDialog() : null;
	}

	private void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void promptShowsOnEnoughLaunchesAndDaysAndRateOpensTheStore() {
		installStore("com.android.vending");
		// These counters are enough for the prompt on the next launch.
		launched(13, 8);

		AlertDialog prompt = launch();
		assertTrue(prompt.isShowing());
		click(prompt, AlertDialog.BUTTON_POSITIVE);
		Intent store = shadowOf(lastActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.im.discovertv", store.getDataString());
		// After rating, the next launch shows no prompt.
		assertNull(launch());
	}

	@Test
	public void noPromptTooEarlyOrWithoutStoreAndLaterButtonsFollowTheirRules() {
		launched(20, 30);
		assertNull(launch()); // no store: not counted
		// Without a store package the launch is not counted: the total stays at 20.
		assertEquals(20, prefs.getInt("PREF_TOTAL_LAUNCH_COUNT", 0));

		installStore("com.android.venezia");
		launched(20, 6);
		// Even with 20 launches, 6 days since the first launch is too few; 8 days below is enough.
		assertNull(launch()); // too few days

		launched(20, 8);
		click(launch(), AlertDialog.BUTTON_NEUTRAL); // remind me later: after 14 launches and 30 days
		prefs.edit().putInt("PREF_LAUNCHES_SINCE_LAST_PROMPT", 13).commit();
		// One launch short, and with the last prompt just now, the prompt stays hidden.
		assertNull(launch());
		prefs.edit().putInt("PREF_LAUNCHES_SINCE_LAST_PROMPT", 13)
				.putLong("PREF_TIME_OF_LAST_PROMPT", System.currentTimeMillis() - 30 * DAY).commit();
		// The same 13 launches prompt again once the last prompt is 30 days back.
		click(launch(), AlertDialog.BUTTON_NEGATIVE); // no thanks: never again in this version
		prefs.edit().putInt("PREF_LAUNCHES_SINCE_LAST_PROMPT", 20).putLong("PREF_TIME_OF_LAST_PROMPT", 1).commit();
		// After no thanks, no prompt shows even with 20 launches and the last prompt long ago, and
		// the stored flag is set.
		assertNull(launch());
		assertTrue(prefs.getBoolean("PREF_DONT_SHOW_AGAIN", false));
	}
}
