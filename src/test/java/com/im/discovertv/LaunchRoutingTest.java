/*
 * Drives LaunchActivity with launcher and deep-link intents against the stub server, then follows
 * each started intent through the screens that come next. launch returns only the intent
 * LaunchActivity starts. detailsTitle builds DiscoveryActivity and then DetailsActivity from it,
 * waiting for the title to load. The saved homepage choice is deleted after each test, so it
 * cannot route the next one.
 */
package com.im.discovertv;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.TextView;

import com.im.discovertv.core.R;
import com.im.discovertv.discovery.DiscoveryActivity;
import com.im.discovertv.helpers.VerticalSeperatorFragment;
import com.im.discovertv.listings.ListingsActivity;
import com.im.discovertv.programmedetails.DetailsActivity;
import com.im.model.Listing;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** LaunchActivity picks the home screen and forwards a deep link to the episode's details. */
@RunWith(RobolectricTestRunner.class)
public class LaunchRoutingTest extends AppTest {

	@After
	public void clearHomepage() {
		RuntimeEnvironment.getApplication().deleteFile("HOMEPAGE_SELECTION");
	}

	private static Intent launch(Intent intent) {
		Activity launcher = Robolectric.buildActivity(LaunchActivity.class, intent).setup().get();
		// getNextStartedActivity only returns the intent without starting anything, so each next
		// screen is built by hand.
		return shadowOf(launcher).getNextStartedActivity();
	}

	/** A link to today's Harbour Detectives (p01); its episode id is the second-to-last path segment. */
	private static Intent episodeLink() {
		SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
		// UTC keeps the date part independent of the machine's time zone.
		day.setTimeZone(TimeZone.getTimeZone("UTC"));
		// The path is /programme/<episode id>/<slug>, so getPathSegments().get(1) is the episode
		// id.
		Uri link = Uri.parse("http://localhost/programme/p01-" + day.format(new Date()) + "/morning-headlines");
		return new Intent(Intent.ACTION_VIEW, link);
	}

	@Test
	public void savedHomepageOneOpensListingsAndForwardsTheLink() {
		((MyApplication) RuntimeEnvironment.getApplication()).SaveFile("HOMEPAGE_SELECTION", "1");
		Intent link = episodeLink();
		Intent next = launch(link);
		assertEquals(ListingsActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(Intent.ACTION_VIEW, next.getAction());
		// Action and data pass on unchanged, so ListingsActivity receives the same link.
		assertEquals(link.getData(), next.getData());
	}

	/** The title on the details screen that the launcher's next screen opens on a phone. */
	private static String detailsTitle(Intent next) {
		assertEquals(DiscoveryActivity.class.getName(), next.getComponent().getClassName());
		DiscoveryActivity discovery = Robolectric.buildActivity(DiscoveryActivity.class, next).setup().get();
		// On a phone, DiscoveryActivity passes the link on by starting DetailsActivity.
		Intent details = shadowOf(discovery).getNextStartedActivity();
		assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());

		DetailsActivity detailsActivity = Robolectric.buildActivity(DetailsActivity.class, details).setup().get();
		TextView title = detailsActivity.findViewById(R.id.details_titleLbl);
		waitFor("episode title", () -> title.getText().length() > 0);
		return title.getText().toString();
	}

	@Test
	public void episodeLinkOpensItsDetailsOnAPhone() {
		assertEquals("Morning Headlines", detailsTitle(launch(episodeLink())));
	}

	/** Only programme pages come into the app: the link details share opens that programme; website and catch-up links do not. */
	@Test
	public void sharedProgrammeLinkOpensItsDetailsAndOtherWebLinksStayOut() {
		String episode = episodeLink().getData().getPathSegments().get(1);
		// A sticky Listing carrying only an id is what DetailsActivity reads at start; it then
		// fetches the episode by that id.
		EventBus.getDefault().postSticky(new Listing(episode));
		DetailsActivity shared = Robolectric.buildActivity(DetailsActivity.class).setup().get();
		waitFor("episode/get", () -> ((TextView) shared.findViewById(R.id.details_titleLbl)).getText().length() > 0);
		// The web button starts a view intent for the programme's page, and that intent is the
		// link that gets shared.
		shared.findViewById(R.id.details_webBtn).performClick();
		Intent link = shadowOf(shared).getNextStartedActivity();

		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		// The app's own intent filter claims the programme link, so LaunchActivity is its first
		// match.
		assertEquals(LaunchActivity.class.getName(), pm.queryIntentActivities(link, 0).get(0).activityInfo.name);
		// The site's base URL and a catch-up path must match no activity in the app.
		for (String other : new String[]{RuntimeEnvironment.getApplication().getString(R.string.web_url), "http://localhost/catchup/" + episode})
			assertTrue(other, pm.queryIntentActivities(new Intent(Intent.ACTION_VIEW, Uri.parse(other)), 0).isEmpty());
		assertEquals("Morning Headlines", detailsTitle(launch(link)));
	}

	@Test
	@Config(qualifiers = "sw720dp-xlarge-land")
	public void episodeLinkOpensTheSidePanelOnATablet() {
		DiscoveryActivity discovery = Robolectric.buildActivity(DiscoveryActivity.class, launch(episodeLink())).setup().get();
		waitFor("details panel", () -> discovery.getFragmentManager().findFragmentByTag("Details") != null
				&& ((TextView) discovery.findViewById(R.id.details_titleLbl)).getText().length() > 0);
		// A separator fragment is added under the tag Seperator next to the panel.
		assertNotNull(discovery.getFragmentManager().findFragmentByTag("Seperator"));
		assertEquals(VerticalSeperatorFragment.class, discovery.getFragmentManager().findFragmentByTag("Seperator").getClass());
		assertEquals("Morning Headlines", ((TextView) discovery.findViewById(R.id.details_titleLbl)).getText().toString());
	}
}
