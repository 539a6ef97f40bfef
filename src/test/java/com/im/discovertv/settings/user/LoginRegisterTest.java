/*
 * Exercises sign in, register, not now and password reset on LoginRegisterActivity against the
 * application's service client. click presses a view and idles the main looper so fragment changes
 * and dialogs appear; type only sets text. dialogMessage reads the latest dialog and then clears
 * it, so each check sees a new dialog and null checks on getLatestDialog hold. The reset tests
 * keep the controller to move the activity through its lifecycle while a request is out.
 */
package com.im.discovertv.settings.user;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.Spanned;
import android.widget.EditText;
import android.widget.TextView;

import com.im.discovertv.AppTest;
import com.im.discovertv.MyApplication;
import com.im.discovertv.core.R;
import com.im.discovertv.helpers.CustomTypefaceSpan;
import com.im.model.UserContext;
import com.im.serviceclient.RTServiceClient;
import com.im.stubserver.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign in, register, not now and forgotten password on LoginRegisterActivity. */
@RunWith(RobolectricTestRunner.class)
public class LoginRegisterTest extends AppTest {

	/**
	 * Kept so tests can pause, stop, resume or destroy the activity while a reply is pending.
	 */
	private ActivityController<LoginRegisterActivity> controller;
	private LoginRegisterActivity activity;
	private RTServiceClient client;

	@Before
	public void openScreen() {
		client = ((MyApplication) RuntimeEnvironment.getApplication()).GetServiceClient();
		controller = Robolectric.buildActivity(LoginRegisterActivity.class).setup();
		activity = controller.get();
	}

	@Test
	public void loginChecksFieldsThenSignsInAndCloses() {
		click(R.id.loginregister_signin_btn);
		type(R.id.login_email, "ben.example.com");
		type(R.id.login_password, "password1");
		click(R.id.login_login_btn);
		// An email without an @ is rejected before any request is made.
		assertEquals(activity.getString(R.string.register_error_invalid_email), dialogMessage());
		type(R.id.login_email, "ben@example.com");
		type(R.id.login_password, "pass");
		click(R.id.login_login_btn);
		// A four-character password is rejected by the same form check.
		assertEquals(activity.getString(R.string.register_error_invalid_password), dialogMessage());

		type(R.id.login_password, "password1");
		click(R.id.login_login_btn);
		// A successful sign-in closes the screen, so isFinishing marks success.
		waitFor("sign-in", activity::isFinishing);
		UserContext user = client.GetUserContext();
		assertTrue(user.IsRegistered());
		assertEquals("Ben Viewer", user.Member.DisplayName);
	}

	@Test
	public void wrongPasswordShowsTheServersMessageAndStays() {
		click(R.id.loginregister_signin_btn);
		type(R.id.login_email, "ben@example.com");
		type(R.id.login_password, "password2");
		click(R.id.login_login_btn);
		waitFor("error dialog", () -> ShadowDialog.getLatestDialog() != null);
		assertEquals("The email address or password is incorrect.", dialogMessage());
		// A server rejection keeps the screen open.
		assertFalse(activity.isFinishing());
	}

	@Test
	public void registerChecksEachFieldThenSavesDefaultRegions() {
		click(R.id.loginregister_register_btn);
		// Each step types into one field, presses register, and expects the error for the next
		// empty field: empty first name gives the first-name error, then with a first name the
		// last-name error, and so on. Ids are kept as strings with + "" so one String table can
		// hold them, and are parsed back below.
		String[][] steps = {
				{ R.id.register_firstname + "", "", R.string.register_error_invalid_firstname + "" },
				{ R.id.register_firstname + "", "Dee", R.string.register_error_invalid_lastname + "" },
				{ R.id.register_lastname + "", "Tester", R.string.register_error_invalid_email + "" },
				{ R.id.register_email + "", "dee" + System.nanoTime() + "@example.com", R.string.register_error_invalid_password + "" },
		};
		for (String[] step : steps) {
			type(Integer.parseInt(step[0]), step[1]);
			click(R.id.register_register_btn);
			assertEquals(activity.getString(Integer.parseInt(step[2])), dialogMessage());
		}
		type(R.id.register_password, "secret");
		click(R.id.register_register_btn);
		waitFor("registration", activity::isFinishing);
		UserContext user = client.GetUserContext();
		assertTrue(user.IsRegistered());
		assertEquals("Dee Tester", user.Member.DisplayName);
		// A new registration gets these default regions.
		assertEquals("BBC London", user.UserPreferences.BbcRegion);
		assertEquals("ITV London", user.UserPreferences.ItvRegion);
	}

	@Test
	public void notNowRegistersAnonymouslyAndCloses() {
		click(R.id.loginregister_notnow_btn);
		waitFor("anonymous registration", activity::isFinishing);
		UserContext user = client.GetUserContext();
		// Not now signs in anonymously, so the user is not registered and shows as a guest.
		assertFalse(user.IsRegistered());
		assertEquals("Guest", user.Member.DisplayName);
	}

	@Test
	public void forgottenPasswordConfirmsWithTheEmailInBold() {
		click(R.id.loginregister_signin_btn);
		click(R.id.login_forgotten_password_Btn);
		type(R.id.resetpassword_email, "cara");
		click(R.id.reset_submit_btn);
		assertEquals(activity.getString(R.string.register_error_invalid_email), dialogMessage());
		type(R.id.resetpassword_email, "cara@example.com");
		click(R.id.reset_submit_btn);
		waitFor("confirmation", () -> activity.findViewById(R.id.reset_confirmation_desc) != null);

		TextView desc = activity.findViewById(R.id.reset_confirmation_desc);
		Spanned text = (Spanned) desc.getText();
		// The email is marked with a single CustomTypefaceSpan covering exactly its characters.
		CustomTypefaceSpan[] bold = text.getSpans(0, text.length(), CustomTypefaceSpan.class);
		assertEquals(1, bold.length);
		assertEquals("cara@example.com", text.subSequence(text.getSpanStart(bold[0]), text.getSpanEnd(bold[0])).toString());
	}

	@Test
	public void unknownEmailForResetShowsTheServersMessage() {
		submitReset("nobody@example.com");
		waitFor("error dialog", () -> ShadowDialog.getLatestDialog() != null);
		String message = dialogMessage();
		// startsWith allows the server's message to carry more text after this sentence.
		assertTrue(message, message.startsWith("No account uses that email address."));
		assertEquals(null, activity.findViewById(R.id.reset_confirmation_desc));
	}

	@Test
	public void aResetConfirmedInTheBackgroundShowsOnReturn() {
		submitReset("cara@example.com");
		// Saving state and stopping puts the screen in the background before the reply is handled.
		controller.pause().saveInstanceState(new Bundle()).stop();
		finishServiceCalls();
		// No dialog is shown while the screen is stopped.
		assertEquals(null, ShadowDialog.getLatestDialog());
		// On return the confirmation that arrived in the background is shown.
		controller.start().resume();
		shadowOf(getMainLooper()).idle();
		assertTrue(activity.findViewById(R.id.reset_confirmation_desc) != null);
	}

	@Test
	public void aResetFailingAfterTheFormIsLeftShowsNothing() {
		// The reset request is made to fail; removal in the finally keeps the failure to this
		// test.
		StubServer.dropped.add("user/resetpassword");
		try {
			submitReset("cara@example.com");
			activity.onBackPressed();
			// The form is left and the activity destroyed before the failure is delivered, which
			// must then show no dialog.
			controller.pause().stop().destroy();
			finishServiceCalls();
		} finally {
			StubServer.dropped.remove("user/resetpassword");
		}
		assertEquals(null, ShadowDialog.getLatestDialog());
	}

	/** Opens the forgotten password form and submits the email, leaving the reply to come. */
	private void submitReset(String email) {
		click(R.id.loginregister_signin_btn);
		click(R.id.login_forgotten_password_Btn);
		type(R.id.resetpassword_email, email);
		// Unlike click, the looper is not idled, so each test decides when the reply is handled.
		activity.findViewById(R.id.reset_submit_btn).performClick();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		shadowOf(getMainLooper()).idle();
	}

	private void type(int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static String dialogMessage() {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		String message = shadowOf(dialog).getMessage().toString();
		dialog.dismiss();
		// Reset so getLatestDialog stays null until another dialog is shown, which later waits and
		// null checks rely on.
		ShadowDialog.reset();
		return message;
	}
}
