/*
 * Exercises DiscoveryActivity against the stub server through its real views: the category strip,
 * the pager of category pages with their tile lists, the error dialog, the admin calendar and the
 * drawer. open waits for the first guide. strip, tiles and cell find views by their place in the
 * layout, so assertions read what a user would see. guideAs installs a service client that edits
 * each guide before the activity gets it. settle runs queued main-looper work between steps.
 */
package com.im.discovertv.discovery;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.im.discovertv.AppTest;
import com.im.discovertv.MyApplication;
import com.im.discovertv.core.R;
import com.im.discovertv.listings.ListingsActivity;
import com.im.model.DiscoveryContent;
import com.im.model.Listing;
import com.im.model.RTServiceClientException;
import com.im.serviceclient.RTServiceClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The discovery guide, its strip and pager and the admin date; the drawer and the Listings button. */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest extends AppTest {

	private MyApplication app;

	@Before
	public void setUp() {
		app = (MyApplication) RuntimeEnvironment.getApplication();
		// Ad hooks and sticky events are static, so they are reset before each test to keep one
		// test's state out of the next.
		AdView.resetTestHooks();
		EventBus.getDefault().removeAllStickyEvents();
	}

	@Test
	public void guideShowsCategoriesTilesAndImages() {
		DiscoveryActivity activity = open();
		// The strip and the pager must agree on the number of categories.
		assertEquals(5, strip(activity).getAdapter().getItemCount());
		assertEquals(5, ((ViewPager) activity.findViewById(R.id.discovery_pager)).getAdapter().getCount());
		assertEquals("[10 BEST TODAY, 5 BEST FREE FILMS, 10 BEST CATCH-UP]", texts(strip(activity)).toString());
		assertEquals("COMING SOON", texts(cell(strip(activity), 4)).get(0));
		View first = cell(tiles(activity), 0);
		List<String> texts = texts(first);
		// The first tile's first three texts are its rank, genre and tagline. The fourth label
		// holds the title and the channel, and only its two ends are checked.
		assertEquals("[1, DRAMA, Salt-sharp and gripping]", texts.subList(0, 3).toString());
		assertTrue(texts.get(3), texts.get(3).startsWith("Harbour Detectives ") && texts.get(3).endsWith(" BBC One"));
		ImageView image = first.findViewById(R.id.discovery_episode_img);
		waitFor("tile image", () -> image.getDrawable() != null);
	}

	@Test
	public void tileWithNoImageShowsNoPictureInARecycledCell() {
		// The tile at index 5 of the first page loses its image URL before the activity receives
		// the guide.
		guideAs(app, guide -> guide.Homepage.get(0).WireTiles.get(5).ImageUrl = null);
		RecyclerView list = tiles(open());
		waitFor("tile image", () -> picture(cell(list, 0)) != null);
		// The first tile's cell is reused for the sixth tile (position 6), as scrolling does.
		RecyclerView.ViewHolder reused = list.findViewHolderForAdapterPosition(0);
		// Binding a holder that already shows a picture to the tile without an image must clear
		// that picture, not leave it showing.
		list.getAdapter().bindViewHolder(reused, 6);
		assertNull(picture(reused.itemView));
	}

	@Test
	public void guideWithNoPagesShowsTheErrorDialog() {
		// A guide with no pages must end loading with the error dialog and an empty pager.
		guideAs(app, guide -> guide.Homepage = null);
		DiscoveryActivity activity = Robolectric.buildActivity(DiscoveryActivity.class).setup().get();
		View progress = activity.findViewById(R.id.discovery_progressbar);
		// Settles on each poll so the reply is handled, then waits until the progress bar is no
		// longer visible.
		waitFor("guide", () -> { settle(); return progress.getVisibility() != View.VISIBLE; });
		assertEquals("An error has occurred retrieving the data", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(0, ((ViewPager) activity.findViewById(R.id.discovery_pager)).getAdapter().getCount());
	}

	@Test
	public void categoryPageShowsItsTilesAgainWhenItsViewIsRebuilt() {
		DiscoveryActivity activity = open();
		android.app.Fragment page = activity.getFragmentManager().getFragments().stream()
				.filter(f -> f instanceof DiscoveryCategoryFragment && f.getUserVisibleHint()).findFirst().get();
		// Detached and attached again, as a return from the back stack does: its view is rebuilt.
		activity.getFragmentManager().beginTransaction().detach(page).commit();
		activity.getFragmentManager().executePendingTransactions();
		activity.getFragmentManager().beginTransaction().attach(page).commit();
		// The rebuilt view must get its tile list filled again.
		waitFor("tiles", () -> { settle(); return tiles(activity) != null && tiles(activity).getChildCount() > 0; });
	}

	@Test
	public void tabTapAndPageSwipeKeepStripAndPagerInStep() {
		DiscoveryActivity activity = open();
		ViewPager pager = activity.findViewById(R.id.discovery_pager);
		// Tapping the third tab must move the pager there and colour that tab in its category
		// colour.
		cell(strip(activity), 2).performClick();
		settle();
		assertEquals(2, pager.getCurrentItem());
		assertEquals(color(R.color.RT_Category_10BestCatchup), tabColour(activity, 2));

		// A swipe must move to the next page, colour its tab and return the previous tab to light
		// gray.
		swipeLeft(pager);
		assertEquals(3, pager.getCurrentItem());
		assertEquals(color(R.color.RT_Category_10OnDemand), tabColour(activity, 3));
		assertEquals(color(R.color.RT_Light_Gray), tabColour(activity, 2));
	}

	@Test
	public void adminSeesTheCalendarAndAPickedDateReloadsTheGuide() {
		DiscoveryActivity activity = open();
		Button calendar = activity.findViewById(R.id.discovery_admin_calendar);
		// The calendar stays hidden until an admin signs in, and signing in shows it without
		// reopening the screen.
		assertEquals(View.GONE, calendar.getVisibility());
		signIn(app, "admin@example.com", "admin123");
		assertEquals(View.VISIBLE, calendar.getVisibility());

		String day = pickTomorrow(activity);
		cell(tiles(activity), 0).performClick();
		// The first tile's listing id ends in tomorrow's yyyyMMdd, which shows the guide for the
		// picked day was loaded.
		assertEquals("p04-" + day, EventBus.getDefault().getStickyEvent(Listing.class).Id);
	}

	@Test
	public void drawerOpensAndListingsButtonOpensListings() {
		DiscoveryActivity activity = open();
		DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
		shadowOf(activity).clickMenuItem(android.R.id.home);
		// The slide runs in computeScroll, which drawing calls on a device.
		waitFor("drawer", () -> { settle(); drawer.computeScroll(); return drawer.isDrawerOpen(Gravity.START); });

		activity.findViewById(R.id.discovery_listingsBtn).performClick();
		assertEquals(ListingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	// ---- helpers ----

	/** DiscoveryActivity with its guide shown; the sign-in screen it opens without a user is dropped. */
	static DiscoveryActivity open() {
		DiscoveryActivity activity = Robolectric.buildActivity(DiscoveryActivity.class).setup().get();
		waitFor("guide", () -> strip(activity) != null && tiles(activity) != null && tiles(activity).getChildCount() > 0);
		// Clearing the queue means a later getNextStartedActivity sees only what the test itself
		// started.
		shadowOf(activity).clearNextStartedActivities();
		return activity;
	}

	static void signIn(MyApplication app, String email, String password) {
		// A one-element array lets the anonymous callback set the flag, and waitFor runs the
		// looper until it does.
		boolean[] done = {false};
		app.GetServiceClient().Login(email, password, new RTServiceClient.OnResult() {
			public void Success() { done[0] = true; }
			// A failed login throws inside the callback, which stops the test.
			public void Failed(RTServiceClientException e) { throw new AssertionError("sign in failed"); }
		});
		waitFor("sign in", () -> done[0]);
	}

	/** Picks tomorrow in the admin date picker, waits for the guide to reload and returns the day as yyyyMMdd. */
	static String pickTomorrow(DiscoveryActivity activity) {
		activity.findViewById(R.id.discovery_admin_calendar).performClick();
		settle();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		// Calendar.MONTH is zero-based, as updateDate expects, so the values pass straight
		// through.
		picker.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
		// The old tile list is kept so the wait below can tell the reloaded list apart from it.
		RecyclerView before = tiles(activity);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		View progress = activity.findViewById(R.id.discovery_progressbar);
		waitFor("guide reload", () -> { settle(); return progress.getVisibility() != View.VISIBLE
				&& tiles(activity) != before && tiles(activity) != null && tiles(activity).getChildCount() > 0; });
		// Formatted in the default zone, the same zone the Calendar used.
		return new SimpleDateFormat("yyyyMMdd").format(tomorrow.getTime());
	}

	private static int tabColour(DiscoveryActivity activity, int position) {
		return ((TextView) cell(strip(activity), position).findViewById(R.id.discovery_category_titleLbl)).getCurrentTextColor();
	}

	private int color(int id) {
		return app.getResources().getColor(id);
	}

	/** Drags the pager from right to left across most of its width, as a finger does. */
	private static void swipeLeft(ViewPager pager) {
		long t = SystemClock.uptimeMillis();
		// Starts at 90% of the width and moves left 8% per step over ten steps: with a 1000 px
		// pager, from 900 to 100.
		float y = pager.getHeight() / 2f, from = pager.getWidth() * 0.9f;
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
		for (int i = 1; i <= 10; i++)
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, from - i * pager.getWidth() * 0.08f, y, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, from - pager.getWidth() * 0.8f, y, 0));
		// Twenty settles of 100 ms each give the page's settle animation time to finish.
		for (int i = 0; i < 20; i++) settle();
	}

	/** Guide requests go to the stub as usual, and edit changes each guide received, as the server could have sent it. */
	private static void guideAs(MyApplication app, Consumer<DiscoveryContent> edit) {
		// Replaces the application's private _serviceClient field, so every screen that asks the
		// application for its client gets this one.
		ReflectionHelpers.setField(app, "_serviceClient", new RTServiceClient(app.getString(R.string.base_url), app.getString(R.string.web_url), app.GetEventBus()) {
			@Override
			public void GetDiscovery(Date day, OnDiscoveryReceived received) {
				super.GetDiscovery(day, new OnDiscoveryReceived() {
					// The edit runs before Success, so the activity only ever sees the edited
					// guide.
					public void Success(DiscoveryContent guide) { edit.accept(guide); received.Success(guide); }
					public void Failed(RTServiceClientException e) { received.Failed(e); }
				});
			}
		});
	}

	/** The picture a tile cell shows, or null. */
	private static Bitmap picture(View cell) {
		Drawable d = ((ImageView) cell.findViewById(R.id.discovery_episode_img)).getDrawable();
		return d == null ? null : ((BitmapDrawable) d).getBitmap();
	}

	static RecyclerView strip(DiscoveryActivity activity) {
		ViewGroup container = activity.findViewById(R.id.discovery_categoryContainer);
		// The strip is the container's first child, and null until the guide has added it.
		return container.getChildCount() > 0 ? (RecyclerView) container.getChildAt(0) : null;
	}

	/** The tile list of the page the pager shows. */
	static RecyclerView tiles(DiscoveryActivity activity) {
		for (android.app.Fragment f : activity.getFragmentManager().getFragments()) {
			// Only a page with the user-visible hint and a built view counts, and its first child
			// is the tile list.
			if (f instanceof DiscoveryCategoryFragment && f.getUserVisibleHint() && f.getView() != null
					&& ((ViewGroup) f.getView()).getChildCount() > 0) {
				return (RecyclerView) ((ViewGroup) f.getView()).getChildAt(0);
			}
		}
		return null;
	}

	/** The laid-out cell at an adapter position, scrolled into view. */
	static View cell(RecyclerView list, int position) {
		// Scrolling and then settling lets layout create the holder; a position that is still not
		// laid out gives null.
		list.scrollToPosition(position);
		settle();
		RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
		return holder == null ? null : holder.itemView;
	}

	static void settle() {
		// Runs main-looper tasks due within the next 100 ms of the looper's clock, which also
		// moves animations and delayed posts forward.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	static List<String> texts(View v) {
		List<String> out = new ArrayList<>();
		collect(v, out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE) return;
		// Buttons are skipped, so only labels are collected.
		if (v instanceof TextView && !(v instanceof Button) && ((TextView) v).getText().length() > 0)
			out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
	}
}
