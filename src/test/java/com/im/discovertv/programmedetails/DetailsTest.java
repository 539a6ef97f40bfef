/*
 * Drives the programme details screen end to end against the stub server under Robolectric. Each
 * test signs in, either anonymously or as a new member. open() then posts the episode's Listing as
 * a sticky EventBus event and builds DetailsActivity, whose scroller becomes visible once the
 * episode has loaded. Interactions go through the screen's buttons and the watchlist icon's action
 * menu, whose items are watchlist (0), alert (1) and calendar (2). Results are checked on views,
 * started intents, the shadow alarm and notification managers, files saved through MyApplication
 * and state the stub server records. Static test hooks a test changes are restored in finally
 * blocks so later tests start clean.
 */
package com.im.discovertv.programmedetails;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.im.discovertv.AppTest;
import com.im.discovertv.MyApplication;
import com.im.discovertv.VideoPlayerActivity;
import com.im.discovertv.WebViewActivity;
import com.im.discovertv.core.R;
import com.im.discovertv.discovery.DiscoveryActivity;
import com.im.discovertv.settings.user.LoginRegisterActivity;
import com.im.model.Listing;
import com.im.model.RTServiceClientException;
import com.im.serviceclient.RTNotificationManager;
import com.im.serviceclient.RTServiceClient;
import com.im.serviceclient.Utility;
import com.im.stubserver.StubServer;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import de.greenrobot.event.EventBus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The programme details screen against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class DetailsTest extends AppTest {

	private MyApplication app;
	private RTServiceClient client;
	private LocalDate day;
	/** Harbour Detectives (BBC One, 20:00 UTC, 60 min): review, catch-up, clip, downloadable. */
	private String episode;

	@Before
	public void setUp() {
		app = (MyApplication) RuntimeEnvironment.getApplication();
		client = app.GetServiceClient();
		// Two days ahead in UTC, so the 20:00 broadcast and a reminder set minutes before it still
		// lie in the future whenever the test runs.
		day = LocalDate.now(ZoneOffset.UTC).plusDays(2);
		// Ids join a programme prefix to the day in BASIC_ISO_DATE (yyyyMMdd) form; other tests
		// build their ids the same way from other prefixes or days.
		episode = "p04-" + day.format(DateTimeFormatter.BASIC_ISO_DATE);
	}

	@Test
	public void detailsShowEpisodeFromServer() {
		signInAnonymously();
		DetailsActivity a = open(episode);

		assertEquals("Harbour Detectives", text(a, R.id.details_titleLbl));
		// The episode number cycles from 1 to 8 with the day: epoch day 20001 gives 20001 % 8 = 1,
		// so the label ends in EPISODE 2.
		assertEquals("SERIES 3 - EPISODE " + (day.toEpochDay() % 8 + 1), text(a, R.id.details_episodetitleLbl));
		// The weekday is named in the default locale, so the expectation holds whatever locale the
		// test runs in.
		String weekday = day.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.getDefault());
		assertEquals(weekday + " 8:00PM BBC One", text(a, R.id.details_timeLbl));
		assertEquals("60 MINS", text(a, R.id.details_length));
		assertEquals("By Helen Marsh", text(a, R.id.details_autherLbl));
		assertEquals("The best coastal crime of the year gets even better.", text(a, R.id.details_reviewLbl));
		// Four stars shown and the fifth gone is a four-star review; i is 0-based, so i < 4 covers
		// stars 1 to 4.
		int[] stars = {R.id.details_star1, R.id.details_star2, R.id.details_star3, R.id.details_star4, R.id.details_star5};
		for (int i = 0; i < 5; i++)
			assertEquals("star " + (i + 1), i < 4 ? View.VISIBLE : View.GONE, a.findViewById(stars[i]).getVisibility());
		assertEquals("A fishing town's two detectives follow a trail of stolen nets to a cold case.", text(a, R.id.details_platLbl));
		assertEquals("AVAILABLE ON BBC iPlayer", text(a, R.id.details_CatchUpBtn));
		for (int id : new int[]{R.id.details_CatchUpBtn, R.id.details_playBtn, R.id.details_webBtn, R.id.details_sky_record_layout})
			assertEquals(View.VISIBLE, a.findViewById(id).getVisibility());
		// The download button appears only after the separate sky/IsDownloadable call answers, so
		// it is polled rather than asserted at once.
		waitFor("download button after sky/IsDownloadable", () -> a.findViewById(R.id.details_sky_download_layout).getVisibility() == View.VISIBLE);
		ImageView image = a.findViewById(R.id.details_imgView);
		// Artwork loads asynchronously; a BitmapDrawable in the ImageView shows the image arrived
		// and was decoded.
		waitFor("artwork", () -> image.getDrawable() instanceof BitmapDrawable);
		assertEquals(View.VISIBLE, a.findViewById(R.id.adView).getVisibility());
	}

	@Test
	public void failedBannerAdvertIsHidden() {
		signInAnonymously();
		// Makes banner loads fail; the finally block resets it so the static hook cannot leak into
		// other tests.
		AdView.failLoads = true;
		try {
			DetailsActivity a = open(episode);
			waitFor("banner hidden", () -> a.findViewById(R.id.adView).getVisibility() == View.GONE);
		} finally {
			AdView.resetTestHooks();
		}
	}

	@Test
	public void watchlistAddFromButtonRemoveFromActionMenu() {
		// A random address gives each run a fresh member, so the server-side watchlist starts
		// empty and the final isEmpty check means something.
		String email = "details-" + UUID.randomUUID() + "@example.com";
		boolean[] done = new boolean[1];
		client.Register("Dee", "Tails", email, "secret99", result(done));
		waitFor("registration", () -> done[0]);
		DetailsActivity a = open(episode);
		assertEquals("ADD TO WATCHLIST", text(a, R.id.details_watchlistBtn));

		a.findViewById(R.id.details_watchlistBtn).performClick();
		waitFor("watchlist/add", () -> "REMOVE FROM WATCHLIST".equals(text(a, R.id.details_watchlistBtn)));
		// Checks that the add reached the server, not only that the button label changed.
		assertTrue(StubServer.watchlistOf(email).stream().anyMatch(w -> episode.equals(w.episodeId)));

		// Item 0 of the action menu offers removal now that the episode is on the watchlist.
		ShadowAlertDialog menu = actionMenu(a);
		assertEquals("Remove from Watchlist", menu.getItems()[0].toString());
		menu.clickOnItem(0);
		waitFor("watchlist/delete", () -> "ADD TO WATCHLIST".equals(text(a, R.id.details_watchlistBtn)));
		assertTrue(StubServer.watchlistOf(email).isEmpty());
	}

	@Test
	public void watchlistAsksAnonymousUserToSignIn() {
		signInAnonymously();
		DetailsActivity a = open(episode);
		a.findViewById(R.id.details_watchlistBtn).performClick();

		// An anonymous user gets a sign-in prompt instead of a watchlist change.
		android.app.AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("You need to sign in to use this feature.", shadowOf(prompt).getMessage().toString());
		prompt.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work the positive button posts before the started
		// activity is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(LoginRegisterActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// The label is unchanged, so nothing was added for the guest.
		assertEquals("ADD TO WATCHLIST", text(a, R.id.details_watchlistBtn));
	}

	@Test
	public void reminderSetFiresOpensItsProgrammeAndCancels() {
		signInAnonymously();
		DetailsActivity a = open(episode);
		setReminder(a, 10);

		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// The expected start is 20:00 on the day in the default zone; a 10-minute alert fires 10 ×
		// 60000 = 600000 ms earlier.
		long start = day.atTime(20, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
		assertEquals(start - 10 * 60000, alarm.triggerAtTime);
		assertEquals(R.drawable.img_alert, shadowOf(a.findViewById(R.id.details_watchlist_icon).getBackground()).getCreatedFromResId());
		// A manager rebuilt from the saved files must still know the reminder, which proves it was
		// persisted and not only held in memory.
		assertTrue("kept across a restart", reloadedReminders().IsNotificationSet(episode));

		alarms.fireAlarm(alarm);
		// The condition is already true, so this call only lets waitFor run pending work, such as
		// the fired alarm's broadcast, before the notifications are read.
		waitFor("broadcast", () -> true);
		List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(1, posted.size());
		assertEquals("Harbour Detectives", shadowOf(posted.get(0)).getContentTitle().toString());
		assertEquals("BBC One, 8:00PM", shadowOf(posted.get(0)).getContentText().toString());

		// Tapping it opens the discovery screen, which shows this programme's details.
		Intent[] tap = shadowOf(posted.get(0).contentIntent).getSavedIntents();
		// The content intent may carry several saved intents; the last one launches the discovery
		// screen.
		DiscoveryActivity discovery = Robolectric.buildActivity(DiscoveryActivity.class, tap[tap.length - 1]).setup().get();
		assertTrue(startedActivities(discovery).contains(DetailsActivity.class.getName()));
		// removeStickyEvent returns the listing the discovery screen posted for details and also
		// clears it, so it cannot reach a later open().
		assertEquals(episode, EventBus.getDefault().removeStickyEvent(Listing.class).Id);

		ShadowAlertDialog menu = actionMenu(a);
		// With a reminder set, item 1 turns from Set Alert into a cancel entry naming the minutes.
		assertEquals("Cancel 10 minute alert", menu.getItems()[1].toString());
		menu.clickOnItem(1);
		// Cancelling must clear the alarm, the saved state and the icon together.
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		assertFalse("cancel is saved", reloadedReminders().IsNotificationSet(episode));
		assertEquals(R.drawable.img_addwatchlist_btn, shadowOf(a.findViewById(R.id.details_watchlist_icon).getBackground()).getCreatedFromResId());
	}

	@Test
	public void eachReminderOpensItsOwnProgramme() {
		signInAnonymously();
		// A second programme on the same day, so two reminders are scheduled at once.
		String other = "p07-" + day.format(DateTimeFormatter.BASIC_ISO_DATE);
		setReminder(open(episode), 5);
		setReminder(open(other), 5);

		Set<String> opened = new HashSet<>();
		// Every scheduled alarm is walked rather than only the next one, so a reminder that reused
		// the other's intent would show as a duplicate or missing pair.
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			// The alarm's intent carries the finished Notification under NOTIFICATION, and the
			// notification's tap intent carries the listing as JSON under LISTING.
			Notification n = shadowOf(alarm.operation).getSavedIntent().getParcelableExtra("NOTIFICATION");
			Intent[] tap = shadowOf(n.contentIntent).getSavedIntents();
			Listing listing = new Gson().fromJson(tap[tap.length - 1].getStringExtra("LISTING"), Listing.class);
			// Pairs each notification title with the listing id it opens; the set must equal both
			// expected pairs exactly.
			opened.add(shadowOf(n).getContentTitle() + " " + listing.Id);
		}
		assertEquals(Set.of("Harbour Detectives " + episode, "Kitchen Masters " + other), opened);
	}

	@Test
	public void calendarAsksPermissionThenInsertsOrViewsEvent() {
		signInAnonymously();
		DetailsActivity a = open(episode);

		// Without READ_CALENDAR, the calendar item only requests the permission, and Robolectric
		// records that request as a started activity.
		actionMenu(a).clickOnItem(2);
		Intent request = shadowOf(a).getNextStartedActivity(); // the permission request
		assertTrue(List.of(request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)).contains(Manifest.permission.READ_CALENDAR));

		shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR);
		ShadowAlertDialog menu = actionMenu(a);
		assertEquals("Add to Calendar", menu.getItems()[2].toString());
		menu.clickOnItem(2);
		Intent insert = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, insert.getAction());
		assertEquals("Harbour Detectives", insert.getStringExtra(CalendarContract.Events.TITLE));
		long start = day.atTime(20, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
		// The event begins at the broadcast's start time in the default zone.
		assertEquals(start, insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));

		// Once the event is in the calendar, it is viewed instead.
		Calendar calendar = new Calendar("Harbour Detectives", 42);
		// Registering a provider under the calendar authority makes the lookup find an event, so
		// the item switches from adding to editing.
		ShadowContentResolver.registerProviderInternal("com.android.calendar", calendar);
		menu = actionMenu(a);
		assertEquals("Edit Calendar Event", menu.getItems()[2].toString());
		menu.clickOnItem(2);
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The view URI ends in the id the provider returned.
		assertEquals("content://com.android.calendar/events/42", view.getDataString());
		// Each query's cursor is recorded, so a cursor left open fails the test.
		assertTrue("every lookup closes its cursor", calendar.cursors.stream().allMatch(Cursor::isClosed));
	}

	@Test
	public void calendarEventForListingWithoutBroadcastHasItsTitle() {
		Listing listing = new Listing(episode);
		listing.T = "Harbour Detectives";
		// A listing with only an id and a title, shown from a plain Activity, has no broadcast
		// time, so no begin-time extra is set.
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		Utility.CreateCalendarViaIntent(listing, a);
		Intent insert = shadowOf(a).getNextStartedActivity();
		assertEquals("Harbour Detectives", insert.getStringExtra(CalendarContract.Events.TITLE));
		assertFalse(insert.hasExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME));
	}

	@Test
	public void skyDownloadSignsInThroughWebViewThenRecord() throws Exception {
		signInAnonymously();
		DetailsActivity a = open(episode);
		signInToSkyFromDownload(a);
		// The download id is the episode id with a PA prefix, both in the client's state and in
		// the saved SkyDownloaded file.
		assertTrue(client.IsDownloaded("PA" + episode));
		assertTrue(app.LoadFile("SkyDownloaded").contains("PA" + episode));

		// After the sign-in, the record button requests the recording, and the recorded ids are
		// saved to SkyRecorded.
		a.findViewById(R.id.details_sky_button).performClick();
		waitFor("recorded", () -> "Requested".equals(text(a, R.id.details_sky_text)));
		assertTrue(app.LoadFile("SkyRecorded").contains(episode));
	}

	@Test
	public void skyRecordAndDownloadReportANetworkFailure() {
		signInAnonymously();
		DetailsActivity a = open(episode);
		// Waiting for the download button first means both Sky buttons are wired before the
		// failures are armed.
		waitFor("download button", () -> a.findViewById(R.id.details_sky_download_layout).getVisibility() == View.VISIBLE);
		// The stub fails the paths in the static dropped set; the finally block removes them so
		// other tests are unaffected.
		StubServer.dropped.addAll(List.of("sky/record", "sky/download"));
		try {
			for (int button : new int[]{R.id.details_sky_button, R.id.details_sky_download_button}) {
				// Keeping the previous latest dialog lets the wait notice a new one even while an
				// earlier dialog remains open.
				android.app.AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
				a.findViewById(button).performClick();
				waitFor("error dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != before);
				assertEquals("Oops, something went wrong", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			}
		} finally {
			StubServer.dropped.removeAll(List.of("sky/record", "sky/download"));
		}
	}

	@Test
	public void closedDetailsDoNotRetryAfterAnotherProgrammesSkySignIn() throws Exception {
		signInAnonymously();
		// The same programme a day later, opened and destroyed before any Sky sign-in happens.
		String closed = "p04-" + day.plusDays(1).format(DateTimeFormatter.BASIC_ISO_DATE);
		EventBus.getDefault().postSticky(new Listing(closed));
		ActivityController<DetailsActivity> first = Robolectric.buildActivity(DetailsActivity.class).setup();
		waitFor("first episode", () -> first.get().findViewById(R.id.details_scroller).getVisibility() == View.VISIBLE);
		// The first screen is fully destroyed before the second one signs in to Sky.
		first.pause().stop().destroy();

		DetailsActivity a = open(episode);
		signInToSkyFromDownload(a);
		// Drains outstanding service calls, so any request the closed screen sent would already
		// have reached the server before the checks.
		finishServiceCalls();
		// Only the open screen's download is retried; the destroyed screen's id must not appear in
		// the Sky requests.
		assertTrue(StubServer.skyRequests.contains("PA" + episode));
		assertFalse(StubServer.skyRequests.contains("PA" + closed));
	}

	@Test
	public void catchUpWebsiteAndPlayStartTheirScreens() {
		signInAnonymously();
		DetailsActivity a = open(episode);

		a.findViewById(R.id.details_CatchUpBtn).performClick();
		Intent catchUp = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, catchUp.getAction());
		assertEquals("http://localhost/catchup/" + episode, catchUp.getDataString());

		a.findViewById(R.id.details_webBtn).performClick();
		assertEquals("http://localhost/programme/" + episode + "/harbour-detectives", shadowOf(a).getNextStartedActivity().getDataString());

		a.findViewById(R.id.details_playBtn).performClick();
		Intent play = shadowOf(a).getNextStartedActivity();
		assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
		assertEquals("http://localhost/clips/p04", play.getStringExtra("URL"));
		// Building the player from the intent checks that it starts with that URL.
		Robolectric.buildActivity(VideoPlayerActivity.class, play).setup();

		// A film's trailer is played.
		DetailsActivity film = open("p21-" + day.format(DateTimeFormatter.BASIC_ISO_DATE));
		film.findViewById(R.id.details_playBtn).performClick();
		assertEquals("http://localhost/clips/p21", shadowOf(film).getNextStartedActivity().getStringExtra("URL"));
	}

	@Test
	public void facebookAndTwitterShareTheProgramme() {
		signInAnonymously();
		DetailsActivity a = open(episode);
		String link = "http://localhost/programme/" + episode + "/harbour-detectives";

		a.findViewById(R.id.details_FacebookBtn).performClick();
		// Sharing goes through a chooser, so the real share intent sits inside lastIntent under
		// EXTRA_INTENT.
		Intent facebook = ShareDialog.lastIntent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(link, facebook.getStringExtra(Intent.EXTRA_TEXT));

		a.findViewById(R.id.details_TwitterBtn).performClick();
		Intent tweet = TweetComposer.lastIntent.getParcelableExtra(Intent.EXTRA_INTENT);
		// In an English locale 20:00 formats as, for example, Fri 8:00PM; the tweet is that, the
		// channel, the title and the link.
		String when = LocalDateTime.of(day, java.time.LocalTime.of(20, 0)).format(DateTimeFormatter.ofPattern("EEE h:mma", Locale.getDefault()));
		assertEquals(when + " - BBC One. Harbour Detectives " + link, tweet.getStringExtra(Intent.EXTRA_TEXT));
	}

	// ---- helpers ----

	/** Taps download, which the stub refuses with 401, signs in to Sky through WebViewActivity and waits for the retried download. */
	private void signInToSkyFromDownload(DetailsActivity a) throws Exception {
		waitFor("download button", () -> a.findViewById(R.id.details_sky_download_layout).getVisibility() == View.VISIBLE);
		a.findViewById(R.id.details_sky_download_button).performClick();
		// The sign-in screen is started asynchronously after the refused download, so the intent
		// is polled for.
		Intent signIn = waitForStarted(a);
		assertEquals(WebViewActivity.class.getName(), signIn.getComponent().getClassName());
		assertTrue(signIn.getBooleanExtra("IsSky", false));
		assertTrue(signIn.getStringExtra("LINK").startsWith("http://localhost/sky/signin?"));
		WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, signIn).setup().get();
		WebView webView = web.findViewById(R.id.webViewActivity);
		assertEquals(signIn.getStringExtra("LINK"), shadowOf(webView).getLastLoadedUrl());

		// The sign-in form's answer redirects to the app's success URL carrying the client id.
		String successUrl = Uri.parse(signIn.getStringExtra("LINK")).getQueryParameter("successUrl");
		// successUrl is itself a URL with its own query, so it is encoded to stay a single
		// parameter of the authorise request.
		HttpURLConnection form = (HttpURLConnection) new URL("http://localhost/sky/authorise?successUrl=" + Uri.encode(successUrl)).openConnection();
		// Redirects are not followed, so the first response's Location header, the success URL,
		// can be read; following it would replace that response.
		form.setInstanceFollowRedirects(false);
		String redirect = form.getHeaderField("Location");
		// Replays the redirect into the WebViewClient as if the WebView had loaded it; reaching
		// the success URL closes the sign-in screen.
		shadowOf(webView).getWebViewClient().onPageFinished(webView, redirect);
		assertTrue(web.isFinishing());
		String clientId = Uri.parse(redirect).getQueryParameter("clientId");
		// The client id carried in the redirect is persisted under SkyClientId.
		assertEquals(clientId, app.LoadFile("SkyClientId"));
		// The original download is then retried without another tap.
		waitFor("download retried", () -> "Requested".equals(text(a, R.id.details_sky_download_text)));
	}

	private void signInAnonymously() {
		boolean[] done = new boolean[1];
		client.RegisterAnonymous(result(done));
		waitFor("anonymous user", () -> done[0]);
	}

	/**
	 * Returns a callback that raises the flag on success; a failure throws AssertionError instead
	 * of leaving the flag unset.
	 */
	private static RTServiceClient.OnResult result(boolean[] done) {
		return new RTServiceClient.OnResult() {
			@Override
			public void Success() {
				done[0] = true;
			}

			@Override
			public void Failed(RTServiceClientException e) {
				throw new AssertionError("sign-in failed");
			}
		};
	}

	/** As the app opens details on a phone: the listing posted sticky, then DetailsActivity. */
	private DetailsActivity open(String episodeId) {
		// DetailsActivity is built with no intent extras, so the sticky listing must be posted
		// before setup() for the screen to know which episode to fetch.
		EventBus.getDefault().postSticky(new Listing(episodeId));
		DetailsActivity a = Robolectric.buildActivity(DetailsActivity.class).setup().get();
		// Views are read only after the scroller shows, which is once episode/get has answered.
		waitFor("episode/get", () -> a.findViewById(R.id.details_scroller).getVisibility() == View.VISIBLE);
		return a;
	}

	private static String text(DetailsActivity a, int id) {
		// Buttons are TextViews too, so this also reads button labels.
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The watchlist icon's action menu. */
	private static ShadowAlertDialog actionMenu(DetailsActivity a) {
		a.findViewById(R.id.details_watchlist_icon).performClick();
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
	}

	private static void setReminder(DetailsActivity a, int minutes) {
		ShadowAlertDialog menu = actionMenu(a);
		// Item 1 must read Set Alert, so no reminder may already be set for this programme.
		assertEquals("Set Alert", menu.getItems()[1].toString());
		menu.clickOnItem(1);
		Dialog picker = ShadowDialog.getLatestDialog();
		((NumberPicker) picker.findViewById(R.id.dialog_numberpicker)).setValue(minutes);
		((Button) picker.findViewById(R.id.dialog_numberpicker_setBtn)).performClick();
		assertFalse(picker.isShowing());
	}

	/** The reminders as a restart restores them from the saved files. */
	private RTNotificationManager reloadedReminders() {
		// A fresh EventBus keeps the rebuilt manager apart from the app's default bus.
		RTNotificationManager manager = new RTNotificationManager(new EventBus());
		manager.setNotificationMap(app.LoadFile("NotificationsMapData"));
		manager.setNotifications(app.LoadFile("NotificationsData"));
		return manager;
	}

	private static Intent waitForStarted(DetailsActivity a) {
		Intent[] next = new Intent[1];
		// getNextStartedActivity removes the intent it returns, so the polled value is kept in
		// next[0] rather than fetched a second time.
		waitFor("started activity", () -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
		return next[0];
	}

	private static List<String> startedActivities(DiscoveryActivity d) {
		List<String> names = new ArrayList<>();
		// Drains every started intent; implicit ones with no component are skipped.
		for (Intent i; (i = shadowOf(d).getNextStartedActivity()) != null; )
			if (i.getComponent() != null)
				names.add(i.getComponent().getClassName());
		return names;
	}

	/** The device calendar: every query finds the one event. */
	private static class Calendar extends ContentProvider {
		private final String title;
		private final long id;
		/**
		 * Records every cursor handed out, so the test can check that each one was closed.
		 */
		final List<Cursor> cursors = new ArrayList<>();

		Calendar(String title, long id) {
			this.title = title;
			this.id = id;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// The columns come from the caller's projection, and addRow needs exactly as many
			// values as columns, so queries must ask for two columns, title then id, or addRow
			// throws.
			MatrixCursor c = new MatrixCursor(projection);
			c.addRow(new Object[]{title, id});
			cursors.add(c);
			return c;
		}

		@Override
		public String getType(Uri uri) {
			// Only query is used; the other operations return nothing.
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
