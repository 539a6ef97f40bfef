/*
 * Checks the navigation drawer shared by the discovery and listings screens. Each test builds the
 * activity and reads rows by rendering them through the ListView's adapter. tap() clicks a row,
 * idles the main looper and returns the intent the row started. Signing in goes through the app's
 * service client and waits until its user context reflects the account the drawer greets. Rows by
 * position are 0 greeting, 1 sign in or out, 2 provider region, 3 sort, 4 FAQ, 5 homepage, 6 push,
 * 7 feedback, 8 privacy, 9 website and 10 version.
 */
package com.im.discovertv.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.im.discovertv.AppTest;
import com.im.discovertv.LaunchActivity;
import com.im.discovertv.MyApplication;
import com.im.discovertv.WebViewActivity;
import com.im.discovertv.core.R;
import com.im.discovertv.discovery.DiscoveryActivity;
import com.im.discovertv.listings.ListingsActivity;
import com.im.discovertv.settings.faq.FAQActivity;
import com.im.discovertv.settings.preferences.ProviderRegionActivity;
import com.im.discovertv.settings.preferences.SelectSortActivity;
import com.im.discovertv.settings.user.LoginRegisterActivity;
import com.im.model.RTServiceClientException;
import com.im.serviceclient.RTServiceClient;
import com.urbanairship.UAirship;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The drawer menu of the discovery and listings screens. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest extends AppTest {

	private MyApplication app;
	private RTServiceClient client;

	@Before
	public void setUp() {
		app = (MyApplication) RuntimeEnvironment.getApplication();
		client = app.GetServiceClient();
	}

	@Test
	public void discoveryDrawerGreetsTheMemberAndOpensEachRow() {
		signIn("ben@example.com", "password1");
		Activity activity = Robolectric.buildActivity(DiscoveryActivity.class).setup().get();
		ListView menu = activity.findViewById(R.id.left_drawer);
		assertEquals("Hello, Ben Viewer", row(menu, 0));
		assertEquals("SIGN OUT", row(menu, 1));
		// Push starts enabled, so the row offers to disable it.
		assertEquals("Disable Push Notifications", row(menu, 6));
		assertEquals("© Sample Publishing  Co. Version 1.0", row(menu, 10));

		assertEquals(ProviderRegionActivity.class.getName(), tap(activity, menu, 2).getComponent().getClassName());
		assertEquals(SelectSortActivity.class.getName(), tap(activity, menu, 3).getComponent().getClassName());
		assertEquals(FAQActivity.class.getName(), tap(activity, menu, 4).getComponent().getClassName());
		// The feedback row starts a chooser, and the email intent sits inside it under
		// EXTRA_INTENT.
		Intent mail = tap(activity, menu, 7).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("feedback@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("App feedback v1.0", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		Intent privacy = tap(activity, menu, 8);
		assertEquals(WebViewActivity.class.getName(), privacy.getComponent().getClassName());
		assertEquals("http://localhost/privacy-policy", privacy.getStringExtra("LINK"));
		Intent website = tap(activity, menu, 9);
		assertEquals(Intent.ACTION_VIEW, website.getAction());
		assertEquals("http://localhost", website.getDataString());
	}

	@Test
	public void listingsDrawerOffersSignInToGuests() {
		client.RegisterAnonymous(new Done());
		// Waits for the anonymous user, so the drawer is built for a guest.
		waitFor("guest", () -> client.GetUserContext() != null);
		Activity activity = Robolectric.buildActivity(ListingsActivity.class).setup().get();
		ListView menu = activity.findViewById(R.id.left_drawer);
		assertEquals("Hello, Guest", row(menu, 0));
		assertEquals("SIGN IN/REGISTER", row(menu, 1));
		assertEquals(LoginRegisterActivity.class.getName(), tap(activity, menu, 1).getComponent().getClassName());
	}

	@Test
	public void signOutReplacesTheMemberWithAGuest() {
		signIn("cara@example.com", "radio2015");
		Activity activity = Robolectric.buildActivity(DiscoveryActivity.class).setup().get();
		ListView menu = activity.findViewById(R.id.left_drawer);
		assertEquals("Hello, Cara Listener", row(menu, 0));
		// Row 1 is SIGN OUT for a member; the intent it returns, if any, is ignored.
		tap(activity, menu, 1);
		waitFor("sign-out", () -> row(menu, 0).equals("Hello, Guest"));
		assertEquals("SIGN IN/REGISTER", row(menu, 1));
		// The user that replaces the member is not registered.
		assertFalse(client.GetUserContext().IsRegistered());
	}

	@Test
	public void homepageChoiceIsSavedOnApplyOnlyAndOpensOnNextLaunch() {
		Activity activity = Robolectric.buildActivity(DiscoveryActivity.class).setup().get();
		ListView menu = activity.findViewById(R.id.left_drawer);
		// Choosing Listings (item 1) and applying makes the next launch open Listings.
		chooseHomepage(activity, menu, 1, DialogInterface.BUTTON_POSITIVE);
		assertEquals(ListingsActivity.class.getName(), launch());

		// Choosing Discovery and pressing the neutral button keeps the saved choice, so launch
		// still opens Listings.
		chooseHomepage(activity, menu, 0, DialogInterface.BUTTON_NEUTRAL);
		assertEquals(ListingsActivity.class.getName(), launch());
		chooseHomepage(activity, menu, 0, DialogInterface.BUTTON_POSITIVE);
		assertEquals(DiscoveryActivity.class.getName(), launch());
	}

	@Test
	public void pushRowSwitchesPushAndItsLabel() {
		Activity activity = Robolectric.buildActivity(DiscoveryActivity.class).setup().get();
		ListView menu = activity.findViewById(R.id.left_drawer);
		assertEquals("Disable Push Notifications", row(menu, 6));
		assertTrue(UAirship.shared().getPushManager().isPushEnabled());

		tap(activity, menu, 6);
		assertEquals("Enable Push Notifications", row(menu, 6));
		assertFalse(UAirship.shared().getPushManager().isPushEnabled());
		// The disabled state is also saved to UA_SETTINGS_ENABLED as the string false.
		assertEquals("false", app.LoadFile("UA_SETTINGS_ENABLED"));

		tap(activity, menu, 6);
		assertEquals("Disable Push Notifications", row(menu, 6));
		assertTrue(UAirship.shared().getPushManager().isPushEnabled());
	}

	private void signIn(String email, String password) {
		client.Login(email, password, new Done());
		// Matching the email makes the wait end only once this account, not just any user, is in
		// the user context.
		waitFor("sign-in", () -> client.GetUserContext() != null && email.equals(client.GetUserContext().Member.EmailAddress));
	}

	private static String row(ListView menu, int position) {
		// getView with a null convertView inflates a fresh row, so the label is read without the
		// ListView laying anything out.
		return ((TextView) menu.getAdapter().getView(position, null, menu).findViewById(R.id.menu_text)).getText().toString();
	}

	private static Intent tap(Activity activity, ListView menu, int position) {
		// Passes no view and uses the position as the row id.
		menu.performItemClick(null, position, position);
		// Click handlers may post their work; idling runs it before the started activity is read,
		// which is null when the row starts nothing.
		shadowOf(getMainLooper()).idle();
		return shadowOf(activity).getNextStartedActivity();
	}

	private void chooseHomepage(Activity activity, ListView menu, int item, int button) {
		// Row 5 opens the homepage chooser dialog.
		tap(activity, menu, 5);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.text_Choose_Homepage), shadowOf(dialog).getTitle().toString());
		// Selects an item and then presses the given button; the tests show that only the positive
		// button saves the choice.
		shadowOf(dialog).clickOnItem(item);
		dialog.getButton(button).performClick();
		shadowOf(getMainLooper()).idle();
	}

	private static String launch() {
		// A fresh LaunchActivity starts the saved homepage, and the class name of the activity it
		// started is returned.
		LaunchActivity launcher = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		return shadowOf(launcher).getNextStartedActivity().getComponent().getClassName();
	}

	private static class Done implements RTServiceClient.OnResult {
		/**
		 * Success needs no action because callers poll the user context instead.
		 */
		public void Success() {
		}

		public void Failed(RTServiceClientException ex) {
			throw new AssertionError("request failed");
		}
	}
}
