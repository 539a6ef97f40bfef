/*
 * Drives the discovery screen under Robolectric: each test opens DiscoveryActivity through the
 * DiscoveryTest helpers, acts on a tile or on the first tile's action dialog, and then checks the
 * started intent, the dialog shown, the scheduled alarm or the watchlist held by StubServer. setUp
 * clears AdView's test hooks and every sticky EventBus event, so a failing-advert flag or a posted
 * Listing from one test cannot reach the next. Tests that need a user register, register
 * anonymously or sign in through the app's RTServiceClient before open(), because the dialog's
 * items depend on who is signed in. The actions and icon helpers both go through the first tile's
 * watchlist button, so the dialog and the icon always concern the same programme.
 */
package com.im.discovertv.discovery;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.support.v7.widget.RecyclerView;
import android.widget.NumberPicker;

import com.google.android.gms.ads.AdView;
import com.im.discovertv.AppTest;
import com.im.discovertv.MyApplication;
import com.im.discovertv.core.R;
import com.im.discovertv.programmedetails.DetailsActivity;
import com.im.discovertv.settings.user.LoginRegisterActivity;
import com.im.model.Listing;
import com.im.model.RTServiceClientException;
import com.im.serviceclient.ListingsMetrics;
import com.im.serviceclient.RTServiceClient;
import com.im.stubserver.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

import de.greenrobot.event.EventBus;

import static com.im.discovertv.discovery.DiscoveryTest.cell;
import static com.im.discovertv.discovery.DiscoveryTest.open;
import static com.im.discovertv.discovery.DiscoveryTest.pickTomorrow;
import static com.im.discovertv.discovery.DiscoveryTest.signIn;
import static com.im.discovertv.discovery.DiscoveryTest.tiles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Tile taps, the tile action dialog and the advert cells. */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryTilesTest extends AppTest {

	/**
	 * The Robolectric application cast to MyApplication; it supplies the service client, string
	 * resources, permissions and the AlarmManager.
	 */
	private MyApplication app;
	/**
	 * Date string returned by pickTomorrow; it is parsed below with the pattern yyyyMMdd, and only
	 * adminOnTomorrowsGuide sets it.
	 */
	private String tomorrow;

	@Before
	public void setUp() {
		app = (MyApplication) RuntimeEnvironment.getApplication();
		// AdView's hooks are static (failLoads is set in the advert test), so they are reset
		// before every test.
		AdView.resetTestHooks();
		// Sticky events survive between tests; removing them means the Listing read after a tap is
		// the one that tap posted.
		EventBus.getDefault().removeAllStickyEvents();
	}

	@Test
	public void tileTapsOpenDetailsTheLinkOrAnErrorDialog() {
		DiscoveryActivity activity = open();
		cell(tiles(activity), 0).performClick();
		// The first tile starts DetailsActivity and leaves its Listing as a sticky event; the Id
		// prefix ties that event to programme p04.
		assertEquals(DetailsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(EventBus.getDefault().getStickyEvent(Listing.class).Id.startsWith("p04-"));

		// 10 On Demand: a header, an advert, then Harbour Detectives (catch-up link) and Wild Islands (none).
		cell(DiscoveryTest.strip(activity), 3).performClick();
		// The On Demand page loads asynchronously, so each poll settles first and the wait ends
		// only when the list has children and item 0 has view type 0, the header.
		waitFor("On Demand page", () -> { DiscoveryTest.settle(); return tiles(activity) != null && tiles(activity).getChildCount() > 0
				&& tiles(activity).getAdapter().getItemViewType(0) == 0; });
		// Position 2 lies past the header and the advert; its catch-up link goes out as an
		// ACTION_VIEW intent whose data is the link.
		cell(tiles(activity), 2).performClick();
		Intent link = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertTrue(link.getDataString(), link.getDataString().startsWith("http://localhost/catchup/p04-"));

		// The tile without a link shows the sorry dialog and starts nothing; the assertNull works
		// because getNextStartedActivity already consumed the earlier link intent.
		cell(tiles(activity), 3).performClick();
		assertEquals("Sorry, This link is not available.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void watchlistAddAndRemoveReachTheServerAndTheIconFollows() {
		// nanoTime in the address gives every run a new account, so the watchlist starts empty and
		// the registration is not refused, which would fail result().
		String email = "tiles" + System.nanoTime() + "@example.com";
		boolean[] done = {false};
		app.GetServiceClient().Register("Tia", "Tiles", email, "tiles123", result(done));
		waitFor("register", () -> done[0]);
		DiscoveryActivity activity = open();
		// Before any change the first tile's button uses the unselected watchlist drawable.
		assertEquals(R.drawable.img_addwatchlist_btn, icon(activity));

		AlertDialog actions = actions(activity);
		assertEquals("Add to Watchlist", shadowOf(actions).getItems()[0].toString());
		// Item 0 calls the server; the wait covers that round trip, after which the icon is the
		// selected drawable and StubServer lists p04 for this email.
		shadowOf(actions).clickOnItem(0);
		waitFor("watchlist add", () -> icon(activity) == R.drawable.img_addwatchlist_btn_selected);
		assertTrue(StubServer.watchlistOf(email).stream().anyMatch(w -> "p04".equals(w.programmeId)));

		// The dialog is built again on each open, so item 0 now reads Remove; choosing it empties
		// the server list and restores the plain icon.
		actions = actions(activity);
		assertEquals("Remove from Watchlist", shadowOf(actions).getItems()[0].toString());
		shadowOf(actions).clickOnItem(0);
		waitFor("watchlist remove", () -> icon(activity) == R.drawable.img_addwatchlist_btn);
		assertTrue(StubServer.watchlistOf(email).isEmpty());
	}

	@Test
	public void anonymousUserIsAskedToSignIn() {
		boolean[] done = {false};
		// An anonymous user has no account, so the watchlist item leads to the sign-in prompt
		// rather than to the server.
		app.GetServiceClient().RegisterAnonymous(result(done));
		waitFor("anonymous user", () -> done[0]);
		DiscoveryActivity activity = open();
		shadowOf(actions(activity)).clickOnItem(0);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.text_signin_required), shadowOf(prompt).getMessage().toString());
		// settle() runs the click's posted work before the started intent is read.
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		DiscoveryTest.settle();
		assertEquals(LoginRegisterActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void reminderIsSetThroughTheNumberPickerAndCancelled() throws Exception {
		// Tomorrow's guide keeps every tile in the future, so the alarm time worked out below is
		// never in the past.
		DiscoveryActivity activity = adminOnTomorrowsGuide();
		ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

		AlertDialog actions = actions(activity);
		assertEquals("Set Alert", shadowOf(actions).getItems()[1].toString());
		shadowOf(actions).clickOnItem(1);
		Dialog pickerDialog = ShadowDialog.getLatestDialog();
		NumberPicker picker = pickerDialog.findViewById(R.id.dialog_numberpicker);
		// The picker counts minutes before the start, up to 30.
		assertEquals(30, picker.getMaxValue());
		picker.setValue(10);
		pickerDialog.findViewById(R.id.dialog_numberpicker_setBtn).performClick();
		// Expected trigger is tomorrow 20:00 in the default zone, adjusted by ListingsMetrics for
		// daylight saving, less the picked minutes; 10 minutes means 600000 ms earlier.
		Date start = ListingsMetrics.AdjustDateForDaylightSavings(new SimpleDateFormat("yyyyMMdd HH:mm").parse(tomorrow + " 20:00"));
		assertEquals(start.getTime() - 10 * 60000, alarms.getNextScheduledAlarm().triggerAtTime);
		assertEquals(R.drawable.img_alert, icon(activity));

		actions = actions(activity);
		// The item's label now names the minutes set; choosing it removes the alarm and the alert
		// icon.
		assertEquals("Cancel 10 minute alert", shadowOf(actions).getItems()[1].toString());
		shadowOf(actions).clickOnItem(1);
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		assertNotEquals(R.drawable.img_alert, icon(activity));
	}

	@Test
	public void calendarItemStartsAnInsertOrViewsTheExistingEvent() {
		// READ_CALENDAR lets the app query for an existing event; with no provider registered yet
		// the item reads Add to Calendar and starts an insert.
		shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR);
		DiscoveryActivity activity = adminOnTomorrowsGuide();
		AlertDialog actions = actions(activity);
		assertEquals("Add to Calendar", shadowOf(actions).getItems()[2].toString());
		shadowOf(actions).clickOnItem(2);
		Intent insert = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, insert.getAction());
		assertEquals("Harbour Detectives", insert.getStringExtra(CalendarContract.Events.TITLE));

		// From here the query returns the row titled Harbour Detectives with id 42, so the item
		// turns to Edit and views events/42.
		Robolectric.setupContentProvider(Calendar.class, "com.android.calendar");
		actions = actions(activity);
		assertEquals("Edit Calendar Event", shadowOf(actions).getItems()[2].toString());
		shadowOf(actions).clickOnItem(2);
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("content://com.android.calendar/events/42", view.getDataString());
	}

	@Test
	public void advertCellsAreLoadedAndAFailedAdvertRemovesThem() {
		RecyclerView list = tiles(open());
		assertEquals(13, list.getAdapter().getItemCount()); // 10 tiles with adverts after the first, the sixth and the last
		AdView advert = cell(list, 1).findViewById(R.id.adView);
		assertNotNull(advert.getLastRequest());
		DiscoveryTest.settle();
		// A successful advert load leaves the count at 13.
		assertEquals(13, list.getAdapter().getItemCount());

		// With failLoads set, advert requests fail and the adapter drops all three advert cells,
		// leaving the 10 tiles; cell 1 is then a tile with no adView.
		AdView.failLoads = true;
		RecyclerView failed = tiles(open());
		cell(failed, 1); // binds an advert cell, whose request fails
		waitFor("adverts removed", () -> failed.getAdapter().getItemCount() == 10);
		assertNull(cell(failed, 1).findViewById(R.id.adView));
	}

	// ---- helpers ----

	/** The admin signed in and tomorrow's guide picked, so every tile is still to come. */
	private DiscoveryActivity adminOnTomorrowsGuide() {
		// Signs in with the admin account before the screen opens.
		signIn(app, "admin@example.com", "admin123");
		DiscoveryActivity activity = open();
		tomorrow = pickTomorrow(activity);
		return activity;
	}

	/** The action dialog of the first tile, from its watchlist button. */
	private static AlertDialog actions(DiscoveryActivity activity) {
		// The watchlist button opens the action dialog instead of toggling; the latest AlertDialog
		// is that dialog.
		cell(tiles(activity), 0).findViewById(R.id.discovery_episode_watchlistBtn).performClick();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static int icon(DiscoveryActivity activity) {
		// Reads the resource id the button's background was created from, so it can be compared
		// with drawable ids.
		return shadowOf(cell(tiles(activity), 0).findViewById(R.id.discovery_episode_watchlistBtn).getBackground()).getCreatedFromResId();
	}

	/**
	 * The flag is set only on success; a refusal throws AssertionError.
	 */
	private static RTServiceClient.OnResult result(boolean[] done) {
		return new RTServiceClient.OnResult() {
			public void Success() { done[0] = true; }
			public void Failed(RTServiceClientException e) { throw new AssertionError("request failed"); }
		};
	}

	/** A calendar holding one event, titled as the first tile of the guide. */
	public static class Calendar extends ContentProvider {
		public boolean onCreate() { return true; }
		/**
		 * uri, selection and sort are ignored and the same single row is returned each time; its
		 * values are title then id, so the row fits only a two-column projection in that order.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			MatrixCursor events = new MatrixCursor(projection);
			events.addRow(new Object[]{"Harbour Detectives", 42L});
			return events;
		}
		/**
		 * Type lookup and writes do nothing; only query is used by the tests.
		 */
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}
}
