/*
 * Starts the app the way the system launcher does and follows LaunchActivity to DiscoveryActivity.
 * Once the guide has loaded from the stub server, it reads every visible non-empty text on the
 * screen.
 */
package com.im.discovertv;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.im.discovertv.discovery.DiscoveryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends AppTest {

	/** Also the README's start command: prints what the discovery screen shows. */
	@Test
	public void launcherOpensDiscoveryLoadedFromServer() {
		Application app = RuntimeEnvironment.getApplication();
		// This is the intent the launcher would send, so the manifest's launcher entry is
		// exercised too.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		LaunchActivity launcher = Robolectric.buildActivity(LaunchActivity.class, launch).setup().get();
		Intent next = shadowOf(launcher).getNextStartedActivity();
		assertEquals(DiscoveryActivity.class.getName(), next.getComponent().getClassName());

		DiscoveryActivity discovery = Robolectric.buildActivity(DiscoveryActivity.class, next).setup().get();
		View root = discovery.getWindow().getDecorView();
		List<String> texts = new ArrayList<>();
		// The list is rebuilt on each poll. More than ten texts means the tiles have been filled
		// in, not just the screen's frame.
		waitFor("guide tiles", () -> { texts.clear(); collectTexts(root, texts); return texts.size() > 10; });
		System.out.println("Discovery screen shows: " + texts);
		assertTrue(texts.toString(), texts.contains("10 BEST TODAY"));
	}

	static void collectTexts(View v, List<String> texts) {
		// A hidden view hides its whole subtree, so the walk stops here.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		// TextView subclasses such as buttons count here, unlike in DiscoveryTest.collect.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			texts.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collectTexts(((ViewGroup) v).getChildAt(i), texts);
			}
		}
	}
}
