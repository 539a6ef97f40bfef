/*
 * Drives ProviderRegionActivity through the application's RTServiceClient. Each test first creates
 * a user (registered or anonymous) and waits for its callback, then builds the activity, so the
 * screen loads that user's choices. choose opens a selection screen from a button, reads its row
 * names, picks one and saves; text reads a button's label. StubServer.dropped is added to and
 * removed in a finally so a forced request failure never reaches other tests.
 */
package com.im.discovertv.settings.preferences;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.im.discovertv.AppTest;
import com.im.discovertv.MyApplication;
import com.im.discovertv.core.R;
import com.im.discovertv.settings.user.LoginRegisterActivity;
import com.im.model.RTServiceClientException;
import com.im.model.UserPreferences;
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

import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Provider and region choice on ProviderRegionActivity. */
@RunWith(RobolectricTestRunner.class)
public class ProviderRegionTest extends AppTest {

	/**
	 * The same client the activity uses, so what the screen saves can be read back with
	 * GetUserContext.
	 */
	private RTServiceClient client;
	/**
	 * Set by each test before choose or text is called; both read views from it.
	 */
	private ProviderRegionActivity activity;

	@Before
	public void setUp() {
		client = ((MyApplication) RuntimeEnvironment.getApplication()).GetServiceClient();
	}

	@Test
	public void choicesFromTheListsAreSavedWithTheirChannels() {
		Done registered = new Done();
		// System.nanoTime gives each run its own email address, so registration is never for an
		// address an earlier test already used.
		client.Register("Pat", "Picker", "pat" + System.nanoTime() + "@example.com", "secret", registered);
		waitFor("registration", () -> registered.done);
		activity = Robolectric.buildActivity(ProviderRegionActivity.class).setup().get();
		// The button labels arrive after the choices load, so the test waits for the platform
		// label before asserting the two region labels.
		waitFor("current choices", () -> text(R.id.providerregion_platformBtn).equals("POPULAR CHANNELS"));
		assertEquals("BBC LONDON", text(R.id.providerregion_bbcregionBtn));
		assertEquals("ITV LONDON", text(R.id.providerregion_itvregionBtn));

		// choose returns the rows it saw, so this checks the offered platforms while picking one;
		// the next pick replaces it, and only the last pick is kept.
		assertEquals(List.of("POPULAR CHANNELS", "FREEVIEW", "SKY"), choose(R.id.providerregion_platformBtn, "FREEVIEW"));
		choose(R.id.providerregion_platformBtn, "SKY");
		assertEquals(List.of("BBC LONDON", "BBC NORTH WEST", "BBC SCOTLAND", "BBC WALES"), choose(R.id.providerregion_bbcregionBtn, "BBC WALES"));
		assertEquals(List.of("ITV LONDON", "ITV GRANADA", "STV CENTRAL", "ITV WALES"), choose(R.id.providerregion_itvregionBtn, "ITV WALES"));
		// Labels are upper case on the buttons, while the saved values below use mixed case, e.g.
		// "SKY" is saved as "Sky".
		assertEquals("SKY", text(R.id.providerregion_platformBtn));
		assertEquals("BBC WALES", text(R.id.providerregion_bbcregionBtn));
		assertEquals("ITV WALES", text(R.id.providerregion_itvregionBtn));

		activity.findViewById(R.id.providerregion_saveBtn).performClick();
		// The screen finishes itself once the save succeeds, so isFinishing marks the saved state.
		waitFor("save", activity::isFinishing);
		UserPreferences saved = client.GetUserContext().UserPreferences;
		assertEquals("Sky", saved.Platform.Name);
		assertEquals("BBC Wales", saved.BbcRegion);
		assertEquals("ITV Wales", saved.ItvRegion);
		// Saving also stores the channel lists for the chosen platform and regions, checked here
		// through the first TV channel's EPG number and regional name and the fourth radio
		// channel.
		assertEquals("101", saved.TvChannels.get(0).EpgChannel);
		assertEquals("BBC One Wales", saved.TvChannels.get(0).RegionalName.get(0));
		assertEquals("Classic FM", saved.RadioChannels.get(3).Name);
	}

	@Test
	public void guestsAreAskedToSignInOnSave() {
		Done guest = new Done();
		client.RegisterAnonymous(guest);
		waitFor("guest", () -> guest.done);
		activity = Robolectric.buildActivity(ProviderRegionActivity.class).setup().get();
		// A guest's save opens a sign-in dialog instead of saving.
		activity.findViewById(R.id.providerregion_saveBtn).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.text_signin_required), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The idle lets the positive button's start of LoginRegisterActivity run before it is read
		// back.
		shadowOf(getMainLooper()).idle();
		assertEquals(LoginRegisterActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aFailedLoadOfTheChoicesEndsTheProgress() {
		Done registered = new Done();
		client.Register("Pat", "Picker", "pat" + System.nanoTime() + "@example.com", "secret", registered);
		waitFor("registration", () -> registered.done);
		// The preferences request is made to fail; removal in the finally keeps it failing only
		// here, even if the wait below throws.
		StubServer.dropped.add("userpreferences");
		try {
			activity = Robolectric.buildActivity(ProviderRegionActivity.class).setup().get();
			waitFor("error dialog", () -> ShadowDialog.getLatestDialog() != null);
		} finally {
			StubServer.dropped.remove("userpreferences");
		}
		// The error dialog is the sign the failure was handled; the progress view must then be
		// hidden (INVISIBLE).
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.providerregion_progressview).getVisibility());
	}

	@Test
	public void aClosedScreenLeavesTheEventBus() {
		Done guest = new Done();
		client.RegisterAnonymous(guest);
		waitFor("guest", () -> guest.done);
		ActivityController<ProviderRegionActivity> controller = Robolectric.buildActivity(ProviderRegionActivity.class).setup();
		// The fragment is looked up while the activity is alive, so the check after teardown is on
		// that exact instance.
		Fragment fragment = controller.get().getFragmentManager().findFragmentById(R.id.providerregion_fragment);
		controller.pause().stop().destroy();
		// After pause, stop and destroy the fragment must no longer be registered on the event
		// bus, which would otherwise keep delivering events to it.
		assertFalse(((MyApplication) RuntimeEnvironment.getApplication()).GetEventBus().isRegistered(fragment));
	}

	/** Opens the selection list from the button, picks the named row and applies; gives the list's rows. */
	private List<String> choose(int button, String name) {
		activity.findViewById(button).performClick();
		List<String> names = new ArrayList<>();
		// The condition runs repeatedly, so names is cleared on each pass to drop rows from
		// earlier passes; the frame and list are null until the selection screen appears, and the
		// wait ends only once at least one row is read.
		waitFor("options", () -> {
			names.clear();
			ViewGroup frame = activity.findViewById(R.id.providerregionselection_recyclerview_frame);
			ViewGroup list = frame == null ? null : (ViewGroup) frame.getChildAt(0);
			for (int i = 0; list != null && i < list.getChildCount(); i++) {
				names.add(((TextView) list.getChildAt(i).findViewById(R.id.cell_providerregion_name)).getText().toString());
			}
			return !names.isEmpty();
		});
		ViewGroup list = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.providerregionselection_recyclerview_frame)).getChildAt(0);
		// The row is found by its index in the names read above, which match child order.
		list.getChildAt(names.indexOf(name)).performClick();
		activity.findViewById(R.id.providerregionselection_saveBtn).performClick();
		// The selection save button disappearing shows the selection screen has closed and the
		// main buttons are back.
		waitFor("back", () -> activity.findViewById(R.id.providerregionselection_saveBtn) == null);
		return names;
	}

	private String text(int id) {
		// The id must be a Button, since the label is read through that cast.
		return ((Button) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Callback for service requests: Success sets the flag the waits poll, and Failed throws an
	 * AssertionError, so a failed request stops the test.
	 */
	private static class Done implements RTServiceClient.OnResult {
		boolean done;

		public void Success() {
			done = true;
		}

		public void Failed(RTServiceClientException ex) {
			throw new AssertionError("request failed");
		}
	}
}
