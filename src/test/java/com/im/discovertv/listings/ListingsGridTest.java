/*
 * Exercises ListingsActivity's scrolling programme grid against StubServer. start() builds the
 * activity through setup() and stores the scroll views, channel list and fragment root in fields
 * that every helper reads; open() then runs frames until more than five ListingCells exist.
 * frame() idles the main looper by 16 ms, draws the decor view into a bitmap and calls
 * dispatchOnScrollChanged by reflection, so scrolling and section loading advance one frame at a
 * time. Touch helpers send MotionEvents to the fragment root in its coordinates, while shownPart
 * and shows clip cells to the viewport formed by h's width and v's height. Loaded sections are
 * checked through app files named ListingsPeriod-TV- or ListingsPeriod-Radio-.
 */
package com.im.discovertv.listings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.im.discovertv.AppTest;
import com.im.discovertv.MyApplication;
import com.im.discovertv.core.R;
import com.im.discovertv.discovery.DiscoveryActivity;
import com.im.discovertv.programmedetails.DetailsActivity;
import com.im.model.Channel;
import com.im.model.Listing;
import com.im.model.ListingsPeriod;
import com.im.model.RTServiceClientException;
import com.im.serviceclient.RTServiceClient;
import com.im.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The listings grid against the stub server. Robolectric neither draws nor runs
 * the draw pass's scroll-changed dispatch, so frame() does both, as a device does each frame.
 */
@RunWith(RobolectricTestRunner.class)
public class ListingsGridTest extends AppTest {

	private static final int PX_MIN = 8; // ListingsMetrics.PIXELS_PER_MINUTE at density 1
	/**
	 * One day in pixels, 1440 minutes by 8 = 11520, so a drag of this length moves the grid
	 * exactly one day.
	 */
	private static final int DAY = 24 * 60 * PX_MIN;

	/**
	 * Kept so that a test can drive the lifecycle again, as the restart test does.
	 */
	private ActivityController<ListingsActivity> controller;
	private Activity activity;
	/**
	 * h, v, channelList and root are set only by start(), so start() or open() must run before any
	 * helper.
	 */
	private HScrollView h;
	private VScrollView v;
	private ListView channelList;
	private View root;

	private ListingsActivity open() {
		ListingsActivity a = start();
		// More than five cells shows that sections have arrived and been placed.
		waitFor("grid cells", () -> { frame(); return cells().size() > 5; });
		return a;
	}

	/** The listings screen, before its grid has loaded. */
	private ListingsActivity start() {
		// setup() takes the activity through create, start, resume and visible.
		controller = Robolectric.buildActivity(ListingsActivity.class).setup();
		ListingsActivity a = controller.get();
		activity = a;
		h = (HScrollView) a.findViewById(R.id.HScrollView);
		v = (VScrollView) a.findViewById(R.id.VScrollView);
		channelList = (ListView) a.findViewById(R.id.ChannelTableLayout);
		// The fragment's own view; touch coordinates are relative to it.
		root = a.getFragmentManager().findFragmentById(R.id.listings_fragment).getView();
		return a;
	}

	/** One frame: time moves on, the window draws (computeScroll) and scroll changes are dispatched. */
	private void frame() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
		View decor = activity.getWindow().getDecorView();
		// The bitmap matches the decor view's size; drawing it is what runs computeScroll on the
		// scroll views.
		decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
		// dispatchOnScrollChanged is not public, so it is called by reflection.
		ReflectionHelpers.callInstanceMethod(decor.getViewTreeObserver(), "dispatchOnScrollChanged");
	}

	private void frames(int n) {
		for (int i = 0; i < n; i++) frame();
	}

	private List<ListingCell> cells() {
		List<ListingCell> out = new ArrayList<>();
		collect(activity.getWindow().getDecorView(), out);
		return out;
	}

	private static void collect(View view, List<ListingCell> out) {
		// Depth first; the children of a ListingCell are not searched.
		if (view instanceof ListingCell) out.add((ListingCell) view);
		else if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
	}

	private static String text(View cell, int id) {
		return ((TextView) cell.findViewById(id)).getText().toString();
	}

	private View nowBar() {
		// The grid is the first child of h's first child; the now bar is its first child that is
		// not a ListingCell, or null if there is none.
		ViewGroup grid = (ViewGroup) ((ViewGroup) h.getChildAt(0)).getChildAt(0);
		for (int i = 0; i < grid.getChildCount(); i++)
			if (!(grid.getChildAt(i) instanceof ListingCell)) return grid.getChildAt(i);
		return null;
	}

	private void touch(int action, float x, float y, long time) {
		// Down time 0, the given event time, and meta state 0.
		MotionEvent e = MotionEvent.obtain(0, time, action, x, y, 0);
		root.dispatchTouchEvent(e);
		e.recycle();
	}

	/** The part of a cell that shows, in the fragment's coordinates. */
	private Rect shownPart(View cell) {
		// Window coordinates of the cell, the fragment root and h; the cell is clipped to h's
		// width and v's height, then moved to root coordinates. A cell at (400,300) of 200 by 100,
		// with h at (100,200) 400 wide and v 300 high, shows as (400,300,500,400); with root at
		// (0,100) that becomes (400,200,500,300).
		int[] c = new int[2], r = new int[2], s = new int[2];
		cell.getLocationInWindow(c);
		root.getLocationInWindow(r);
		h.getLocationInWindow(s);
		Rect shown = new Rect(c[0], c[1], c[0] + cell.getWidth(), c[1] + cell.getHeight());
		// intersect returns false when nothing shows, so a tap is never sent outside the viewport.
		assertTrue(shown.intersect(s[0], s[1], s[0] + h.getWidth(), s[1] + v.getHeight()));
		shown.offset(-r[0], -r[1]);
		return shown;
	}

	/** A tap in the middle of the part of a cell that shows. */
	private void tap(View cell) {
		Rect shown = shownPart(cell);
		tapAt(shown.centerX(), shown.centerY());
	}

	/** A tap at a point in the fragment's coordinates. */
	private void tapAt(float x, float y) {
		long t = SystemClock.uptimeMillis();
		// Down and up 50 ms apart at the same point; the two frames let the click's posted work
		// run.
		touch(MotionEvent.ACTION_DOWN, x, y, t);
		touch(MotionEvent.ACTION_UP, x, y, t + 50);
		frames(2);
	}

	private boolean shows(View cell) {
		int[] c = new int[2], s = new int[2];
		cell.getLocationInWindow(c);
		h.getLocationInWindow(s);
		// The viewport is shrunk by one pixel on each side, so a cell that only touches an edge
		// does not count as shown.
		return Rect.intersects(new Rect(c[0], c[1], c[0] + cell.getWidth(), c[1] + cell.getHeight()),
				new Rect(s[0] + 1, s[1] + 1, s[0] + h.getWidth() - 1, s[1] + v.getHeight() - 1));
	}

	/** A padding or programme cell, scrolled into view. */
	private ListingCell shownCell(boolean padding) {
		// A padding cell is known by its title "No programme information"; the first cell of the
		// wanted kind is scrolled to its left and top, three frames apply the scroll, and the test
		// fails if none exists.
		for (ListingCell c : cells())
			if (text(c, R.id.listingcell_title).equals("No programme information") == padding) {
				h.scrollTo(c.getLeft(), 0);
				v.scrollTo(0, c.getTop());
				frames(3);
				assertTrue(shows(c));
				return c;
			}
		throw new AssertionError("no " + (padding ? "padding" : "programme") + " cell");
	}

	private static int background(View view) {
		// Throws ClassCastException if the background is not a ColorDrawable.
		return ((ColorDrawable) view.getBackground()).getColor();
	}

	private MyApplication app() {
		return (MyApplication) RuntimeEnvironment.getApplication();
	}

	private List<String> files(String prefix) {
		List<String> out = new ArrayList<>();
		// Only files whose names start with the prefix count.
		for (String f : app().fileList()) if (f.startsWith(prefix)) out.add(f);
		return out;
	}

	/** Anonymous user, channel column and sections from the server, cached, placed; now bar; scrolled to now. */
	@Test
	public void gridShowsUserChannelsFromCachedSectionsScrolledToNow() throws Exception {
		open();
		// The channel column must list the user's TV channels in the same order.
		List<Channel> tv = app().GetServiceClient().GetUserContext().UserPreferences.TvChannels;
		assertEquals(tv.size(), channelList.getAdapter().getCount());
		assertEquals(tv.get(0).Name, ((Channel) channelList.getAdapter().getItem(0)).Name);

		float now = nowBar().getX();
		long nowMilli = System.currentTimeMillis();
		// The now bar must lie within the first 31 minutes (248 px) of the shown width.
		assertTrue("scrolled to now: " + h.getScrollX() + " / " + now, h.getScrollX() <= now && now < h.getScrollX() + 31 * PX_MIN);

		List<String> cached = files("ListingsPeriod-TV-");
		assertFalse(cached.isEmpty());
		SimpleDateFormat time = new SimpleDateFormat("h:mma");
		int placed = 0;
		for (String f : cached) {
			// Each cached file is a ListingsPeriod in JSON with one entry per TV channel; only the
			// first channel, row 0, is checked.
			ListingsPeriod period = new Gson().fromJson(app().LoadFile(f), ListingsPeriod.class);
			assertEquals(tv.size(), period.Channels.length);
			for (Listing l : period.Channels[0].Listings) {
				long start = l.Broadcast.GetStartTime().getTimeInMillis(), end = l.Broadcast.GetEndTime().getTimeInMillis();
				if (l.Broadcast.IsPadding()) continue;
				// Expected left is the now bar's x plus minutes from now times 8; a show starting
				// 30 minutes ahead belongs at now + 240 px.
				float left = now + (start - nowMilli) / 60000f * PX_MIN;
				// Sections from the one that holds the shown part on are drawn; an earlier one may wait for the next scroll.
				if (left + (end - start) / 60000f * PX_MIN <= h.getScrollX() - h.getScrollX() % (6 * 60 * PX_MIN)) continue;
				// The skip above rounds scrollX down to a six-hour (2880 px) boundary: at scrollX
				// 7000, shows ending at or before 5760 are not checked. A match must be in row 0,
				// carry BrandTitle or else T, and start within 16 px of the expected left.
				ListingCell cell = null;
				for (ListingCell c : cells())
					if (c.getTop() == 0 && text(c, R.id.listingcell_title).equals(l.BrandTitle != null ? l.BrandTitle : l.T)
							&& Math.abs(c.getLeft() - left) <= 2 * PX_MIN) cell = c;
				assertNotNull(l.T + " placed at " + left, cell);
				// Width is whole minutes times 8, seconds dropped: a 30 minute show is 240 px.
				assertEquals((end - start) / 60000 * PX_MIN, cell.getWidth());
				// Only shows yet to start give a clock time such as 8:00PM; the airing one is
				// checked below.
				if (start > nowMilli) assertEquals(time.format(start), text(cell, R.id.listingcell_time));
				placed++;
			}
		}
		assertTrue(placed > 0);

		// The first row's cell under the now bar says how long ago it started.
		ListingCell airing = null;
		// The last row-0 cell whose span holds the now bar's x.
		for (ListingCell c : cells()) if (c.getTop() == 0 && c.getLeft() <= now && now < c.getRight()) airing = c;
		assertNotNull("the sections cover now", airing);
		assertTrue(text(airing, R.id.listingcell_time), text(airing, R.id.listingcell_time).matches("Just Started|\\d+ mins ago|.*hours ago"));
	}

	/** Cells of shows that have ended have the past background. */
	@Test
	public void endedShowsHavePastBackground() {
		open();
		int past = activity.getResources().getColor(R.color.Grid_Past_Show_Background);
		int ended = 0;
		for (ListingCell c : cells())
			if (((Listing) ReflectionHelpers.getField(c, "_listing")).Broadcast.GetEndTime().getTimeInMillis() < System.currentTimeMillis() - 60000) {
				assertEquals(past, background(c));
				ended++;
			}
		assertTrue(ended > 0);
	}

	/** Sections whose requests failed load on the next scroll once the network is back. */
	@Test
	public void failedSectionsLoadOnNextScroll() {
		// While schedule/mobile is in dropped its requests fail; finally removes it even when an
		// assertion fails, so later tests load normally.
		StubServer.dropped.add("schedule/mobile");
		try {
			start();
			// First wait for the scroll to now, then let the service calls finish, so the empty
			// grid is the result of the failed requests.
			waitFor("scroll to now", () -> { frame(); return h.getScrollX() > 0; });
			frames(3);
			finishServiceCalls();
			assertTrue(cells().isEmpty());
		} finally {
			StubServer.dropped.remove("schedule/mobile");
		}
		long t = SystemClock.uptimeMillis();
		// A 100 px drag over one second causes the next scroll, which requests the failed sections
		// again now that the route is answered.
		touch(MotionEvent.ACTION_DOWN, 300, 300, t);
		touch(MotionEvent.ACTION_MOVE, 200, 300, t + 500);
		touch(MotionEvent.ACTION_UP, 200, 300, t + 1000);
		waitFor("grid cells", () -> { frame(); return cells().size() > 5; });
	}

	/** A scroll that settles after the scroller has let go of the grid (ClearData) is ignored. */
	@Test
	public void scrollSettlingAfterClearDataIsIgnored() {
		open();
		// ClearData and then a scroll; the test passes if the frames that settle it throw nothing.
		h.ClearData();
		h.scrollBy(PX_MIN, 0);
		frames(2);
	}

	/** A drag moves the grid both ways, the bars and channel column follow, a fling carries on, new sections load. */
	@Test
	public void dragAndFlingMoveGridWithBarsAndLoadSections() {
		open();
		// Private fields of HScrollView, read by reflection: the day bar and the hour bar.
		DayRecyclerView days = (DayRecyclerView) ReflectionHelpers.getField(h, "dayScrollView");
		TimeRecyclerView times = (TimeRecyclerView) ReflectionHelpers.getField(h, "linkedScrollView");
		int x0 = h.getScrollX();
		int files0 = files("ListingsPeriod-TV-").size();

		// Drag one day back (finger right) and 40 px down the channels (finger up).
		long t = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, 150, 300, t);
		// All four moves go to the same point, DAY px right and 40 px up, so the finger is still
		// when it lifts.
		for (int i = 1; i <= 4; i++) touch(MotionEvent.ACTION_MOVE, 150 + DAY, 260, t + 100 * i);
		touch(MotionEvent.ACTION_UP, 150 + DAY, 260, t + 500);
		// The day before needs new sections, which show up as extra cached files.
		waitFor("sections for the day before", () -> { frame(); return files("ListingsPeriod-TV-").size() > files0; });
		frames(5);

		assertEquals(x0 - DAY, h.getScrollX());
		assertEquals(40, v.getScrollY());
		// Today is position 30 in the day bar, so one day back is 29.
		assertEquals(29, days.CurrentIndex);
		View firstHour = times.getChildAt(0);
		int hourWidth = firstHour.getWidth();
		// The hour bar follows the grid: its first child is hour scrollX / hourWidth and is
		// shifted left by the remainder, so at scrollX 1000 with 480 px hours it is position 2 at
		// left -40.
		assertEquals(h.getScrollX() / hourWidth, times.getChildAdapterPosition(firstHour));
		assertEquals(-(h.getScrollX() % hourWidth), firstHour.getLeft());
		assertEquals(0, channelList.getFirstVisiblePosition());
		// The channel column follows v: row 0 is still first but its top is 40 px above the list.
		assertEquals(-40, channelList.getChildAt(0).getTop());
		waitFor("cells of the day before", () -> { frame(); for (ListingCell c : cells()) if (shows(c)) return true; return false; });

		// A quick flick to the left carries the grid on after the finger lifts.
		t = SystemClock.uptimeMillis();
		// A 150 px flick in 30 ms; after the lift, 20 frames (320 ms) must carry the grid more
		// than 100 px past where it stood.
		touch(MotionEvent.ACTION_DOWN, 300, 300, t);
		touch(MotionEvent.ACTION_MOVE, 250, 300, t + 10);
		touch(MotionEvent.ACTION_MOVE, 200, 300, t + 20);
		touch(MotionEvent.ACTION_UP, 150, 300, t + 30);
		int lifted = h.getScrollX();
		frames(20);
		assertTrue(h.getScrollX() + " after " + lifted, h.getScrollX() > lifted + 100);
	}

	/** A day tap moves the grid a whole day on, ScrollToNowButton brings it back to now. */
	@Test
	public void dayTapAndNowButtonMoveGrid() {
		open();
		int now = h.getScrollX();
		DayRecyclerView days = (DayRecyclerView) ReflectionHelpers.getField(h, "dayScrollView");
		frames(3);
		// Position 31 is tomorrow; a tap must move the grid DAY px and set CurrentIndex to 31.
		View tomorrow = days.findViewHolderForAdapterPosition(31).itemView;
		assertEquals("TOMORROW", text(tomorrow, R.id.DayText));
		tomorrow.performClick();
		frames(3);
		assertEquals(now + DAY, h.getScrollX());
		assertEquals(31, days.CurrentIndex);

		activity.findViewById(R.id.ScrollToNowButton).performClick();
		frames(3);
		assertEquals(now, h.getScrollX());
	}

	/** A day bar inflated from a layout splits a pixel position into a day and the pixels into it. */
	@Test
	public void inflatedDayBarScrollsToPixel() {
		// Built with an attribute set, the way layout inflation constructs it.
		DayRecyclerView days = new DayRecyclerView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet().build());
		LinearLayoutManager layout = new LinearLayoutManager(RuntimeEnvironment.getApplication(), LinearLayoutManager.HORIZONTAL, false);
		days.setLayoutManager(layout);
		// 250 px at 100 px a day is day 2 plus 50 px, kept by the layout manager as pending
		// position 2 at offset -50.
		days.scrollTo(250, 0); // 100 px days at density 1
		assertEquals(2, (int) ReflectionHelpers.getField(layout, "mPendingScrollPosition"));
		assertEquals(-50, (int) ReflectionHelpers.getField(layout, "mPendingScrollPositionOffset"));
	}

	/** A screen started again on a later calendar day shows that day's dates in the day bar. */
	@Test
	public void restartOnLaterDayShowsNewDatesInDayBar() {
		TimeZone zone = TimeZone.getDefault();
		try {
			// Etc zones invert the sign: Etc/GMT+12 is UTC-12 and Etc/GMT-14 is UTC+14.
			TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT+12"));
			open();
			TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT-14")); // 26 hours on: a later day
			// The same activity goes through restart, so the day bar must refresh its dates
			// without being built again.
			controller.pause().stop().restart().start().resume();
			waitFor("grid cells", () -> { frame(); return cells().size() > 5; });
			DayRecyclerView days = (DayRecyclerView) ReflectionHelpers.getField(h, "dayScrollView");
			// Position 35 is five days after today; the expected name is worked out from now plus
			// five days in the new zone.
			days.scrollToPosition(35);
			frames(3);
			String fifthDay = new SimpleDateFormat("EEEE").format(new Date(System.currentTimeMillis() + 5 * 86400000L)).toUpperCase();
			assertEquals(fifthDay, text(days.findViewHolderForAdapterPosition(35).itemView, R.id.DayText));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	/** A channel tap opens the info popup with name, regional names and number; a tap closes it. */
	@Test
	public void channelTapShowsInfoAndTapClosesIt() {
		open();
		Channel first = (Channel) channelList.getAdapter().getItem(0);
		assertFalse("the stub gives BBC One regional names", first.RegionalName.isEmpty());
		View info = activity.findViewById(R.id.ChannelInfo_View);
		channelList.performItemClick(channelList.getChildAt(0), 0, 0);
		assertEquals(View.VISIBLE, info.getVisibility());
		// Name first, then every regional name, all joined by ", ".
		assertEquals(first.Name + ", " + String.join(", ", first.RegionalName), text(info, R.id.ChannelInfo_NameText));
		assertEquals(first.EpgChannel, text(info, R.id.ChannelInfo_NumberText));

		activity.findViewById(R.id.ChannelInfo_Button).performClick();
		// The 400 ms idle gives the close time to finish before visibility is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertEquals(View.GONE, info.getVisibility());
	}

	/** Radio rebuilds the grid and channel column from the radio list, cached under "Radio". */
	@Test
	public void radioButtonRebuildsGridFromRadioList() {
		ListingsActivity first = open();
		// The TV and radio switches sit in the action bar's custom view; the selected one has the
		// RT_Light_Blue background.
		Button tvBtn = (Button) first.getActionBar().getCustomView().findViewById(R.id.listings_switch_tvBtn);
		Button radioBtn = (Button) first.getActionBar().getCustomView().findViewById(R.id.listings_switch_radioBtn);
		int blue = first.getResources().getColor(R.color.RT_Light_Blue);
		assertEquals(blue, background(tvBtn));

		radioBtn.performClick();
		List<Channel> radio = app().GetServiceClient().GetUserContext().UserPreferences.RadioChannels;
		// Done when every row-0 cell belongs to the first radio channel.
		waitFor("radio cells", () -> { frame(); return rowZeroChannel(radio.get(0).Name); });
		assertFalse(files("ListingsPeriod-Radio-").isEmpty());
		assertEquals(radio.size(), channelList.getAdapter().getCount());
		assertEquals(radio.get(0).Name, ((Channel) channelList.getAdapter().getItem(0)).Name);
		assertEquals(blue, background(radioBtn));
		assertNotEquals(blue, background(tvBtn));
	}

	/** The mended IsTV flip: discovery, listings, CHOICES, listings again: both screens on TV, cached as TV. */
	@Test
	public void secondListingsScreenStartsOnTv() {
		// Two rounds of open, check TV, and leave through CHOICES; IsTvSelected is static, so
		// whatever the first screen leaves behind reaches the second.
		for (int screen = 0; screen < 2; screen++) {
			ListingsActivity listings = open();
			String tv = app().GetServiceClient().GetUserContext().UserPreferences.TvChannels.get(0).Name;
			assertTrue(ListingsActivity.IsTvSelected());
			assertEquals(listings.getResources().getColor(R.color.RT_Light_Blue),
					background(listings.getActionBar().getCustomView().findViewById(R.id.listings_switch_tvBtn)));
			assertTrue(rowZeroChannel(tv));
			listings.getActionBar().getCustomView().findViewById(R.id.listings_choicesBtn).performClick();
			assertEquals(DiscoveryActivity.class.getName(), shadowOf(listings).getNextStartedActivity().getComponent().getClassName());
		}
		// No radio section was ever fetched or cached.
		assertTrue(files("ListingsPeriod-Radio-").isEmpty());
	}

	/**
	 * True only when there is at least one row-0 cell and every one of them broadcasts on the
	 * named channel; false when row 0 is empty.
	 */
	private boolean rowZeroChannel(String name) {
		boolean any = false;
		for (ListingCell c : cells()) {
			if (c.getTop() != 0) continue;
			if (!name.equals(((Listing) ReflectionHelpers.getField(c, "_listing")).Broadcast.Channel)) return false;
			any = true;
		}
		return any;
	}

	/** On a phone: a programme cell opens its details; a padding cell opens nothing. */
	@Test
	public void cellTapOpensDetailsButPaddingDoesNot() {
		open();
		// A padding cell starts nothing.
		tap(shownCell(true));
		assertNull(shadowOf(activity).getNextStartedActivity());

		ListingCell cell = shownCell(false);
		tap(cell);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(DetailsActivity.class.getName(), next.getComponent().getClassName());
		// The sticky Listing is the tapped cell's programme, matched by BrandTitle or else T.
		Listing shown = EventBus.getDefault().getStickyEvent(Listing.class);
		assertEquals(text(cell, R.id.listingcell_title), shown.BrandTitle != null ? shown.BrandTitle : shown.T);
	}

	/** On a tall phone: once a cell has opened its programme, or a drag began on one, a tap on the empty grid below the last channel row opens nothing. */
	@Test
	@Config(qualifiers = "h800dp")
	public void tapBelowTheRowsAfterOpeningACellOpensNothing() {
		// The h800dp screen leaves empty grid below the last channel row.
		open();
		tap(shownCell(false));
		assertEquals(DetailsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// A 60 px drag that starts on a cell must not open it.
		Rect from = shownPart(shownCell(false));
		long t = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, from.centerX(), from.centerY(), t);
		touch(MotionEvent.ACTION_MOVE, from.centerX() - 60, from.centerY(), t + 50);
		touch(MotionEvent.ACTION_UP, from.centerX() - 60, from.centerY(), t + 100);
		frames(2);
		assertNull(shadowOf(activity).getNextStartedActivity());

		int[] c = new int[2], r = new int[2], s = new int[2];
		// lastRow is the bottom edge of the lowest cell in window coordinates; below is halfway
		// from there to the viewport's bottom, so lastRow 900, s[1] 200 and v 1300 high give 1200.
		int lastRow = 0;
		for (ListingCell cell : cells()) {
			cell.getLocationInWindow(c);
			lastRow = Math.max(lastRow, c[1] + cell.getHeight());
		}
		root.getLocationInWindow(r);
		h.getLocationInWindow(s);
		int below = (lastRow + s[1] + v.getHeight()) / 2;
		assertTrue(below > lastRow);
		// The horizontal middle of h, converted with below into root coordinates.
		tapAt(s[0] + h.getWidth() / 2 - r[0], below - r[1]);
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	/** On a large screen: the details open in the side panel. */
	@Test
	@Config(qualifiers = "xlarge-land")
	public void cellTapOnTabletOpensSidePanel() {
		open();
		tap(shownCell(false));
		// One second lets the side panel and its Details fragment appear.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.listings_detailsContainer).getVisibility());
		assertNotNull(activity.getFragmentManager().findFragmentByTag("Details"));
	}

	/** After a watchlist change the followed programme's cells are highlighted. */
	@Test
	public void followedProgrammeHighlightedAfterWatchlistAdd() {
		RTServiceClient client = app().GetServiceClient();
		boolean[] done = new boolean[1];
		// A random address gives a new account with an empty watchlist.
		client.Register("Grid", "Tester", "grid-" + UUID.randomUUID() + "@example.com", "password1", result(done));
		waitFor("registration", () -> done[0]);
		open();
		int blue = activity.getResources().getColor(R.color.RT_Light_Blue);
		ListingCell cell = shownCell(false);
		assertNotEquals(blue, background(cell));

		Listing listing = (Listing) ReflectionHelpers.getField(cell, "_listing");
		// The same flag is reused for the second request.
		done[0] = false;
		client.AddWatchlistID(listing.Id, listing.PID, result(done));
		waitFor("watchlist add", () -> done[0]);
		// The highlight is read straight after the callback, with no frames run in between.
		assertEquals(blue, background(cell));
	}

	/** A watchlist change while offline, before any grid was built, is ignored. */
	@Test
	public void watchlistUpdateBeforeGridIsIgnored() {
		// No active network, so no section loads and no grid is built.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		ListingsActivity a = start();
		// Sending WATCHLIST_UPDATED with no grid must throw nothing.
		assertTrue(cells().isEmpty());
		((ListingsFragment) a.getFragmentManager().findFragmentById(R.id.listings_fragment)).changeEvent("WATCHLIST_UPDATED");
	}

	/**
	 * The flag is set only on success; a refusal fails the test with the exception.
	 */
	private static RTServiceClient.OnResult result(boolean[] done) {
		return new RTServiceClient.OnResult() {
			@Override public void Success() { done[0] = true; }
			@Override public void Failed(RTServiceClientException e) { fail("server refused: " + e); }
		};
	}
}
