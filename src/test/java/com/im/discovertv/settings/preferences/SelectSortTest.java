/*
 * Tests selecting, filtering, reordering and saving channels on SelectSortActivity. Before each
 * test a new member is registered and the screen opened, waiting until six TV rows show. Helpers
 * press row buttons, set the search text or the TV/radio switch, or send a drag gesture, and each
 * then advances the main looper 500 ms so posted and delayed work completes. rows reads only
 * attached children, and row needs a laid-out holder, so the tall h900dp qualifier keeps all rows
 * on screen.
 */
package com.im.discovertv.settings.preferences;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.im.discovertv.AppTest;
import com.im.discovertv.MyApplication;
import com.im.discovertv.core.R;
import com.im.model.Channel;
import com.im.model.RTServiceClientException;
import com.im.serviceclient.RTServiceClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Selecting and sorting the member's channels on SelectSortActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h900dp-normal")
public class SelectSortTest extends AppTest {

	private RTServiceClient client;
	private SelectSortActivity activity;
	/**
	 * The RecyclerView inside the container, read by rows, row and touch.
	 */
	private RecyclerView list;

	@Before
	public void openScreen() {
		client = ((MyApplication) RuntimeEnvironment.getApplication()).GetServiceClient();
		// A one-element array lets the anonymous callback set the flag, as captured locals must be
		// effectively final.
		boolean[] registered = { false };
		client.Register("Sam", "Sorter", "sam" + System.nanoTime() + "@example.com", "secret", new RTServiceClient.OnResult() {
			public void Success() {
				registered[0] = true;
			}

			public void Failed(RTServiceClientException ex) {
				throw new AssertionError("registration failed");
			}
		});
		waitFor("registration", () -> registered[0]);
		activity = Robolectric.buildActivity(SelectSortActivity.class).setup().get();
		list = (RecyclerView) ((ViewGroup) activity.findViewById(R.id.selectsort_recyclerContainer)).getChildAt(0);
		// Six rows shows the member's channels have loaded.
		waitFor("channels", () -> rows().size() == 6);
	}

	@Test
	public void channelsAreAddedRemovedSortedAndSaved() {
		assertEquals(List.of("BBC One", "BBC Two", "ITV", "Channel 4", "Channel 5", "BBC Four"), rows());
		addOrRemove(0);
		assertEquals("BBC One Removed", ShadowToast.getTextOfLatestToast());
		// Removing BBC One moves it below the still-selected rows but ahead of the unselected BBC
		// Four, so selected rows come first.
		assertEquals(List.of("BBC Two", "ITV", "Channel 4", "Channel 5", "BBC One", "BBC Four"), rows());

		search("bbc");
		// The filter "bbc" matches "BBC" names, so matching ignores case and keeps the rows'
		// current order.
		assertEquals(List.of("BBC Two", "BBC Four", "BBC One"), rows());
		addOrRemove(1);
		assertEquals("BBC Four Added", ShadowToast.getTextOfLatestToast());
		assertEquals(List.of("BBC Two", "BBC Four", "BBC One"), rows());
		search("");
		// After clearing the filter, BBC Four, added while filtered, now sits with the selected
		// rows ahead of the removed BBC One.
		assertEquals(List.of("BBC Two", "ITV", "Channel 4", "Channel 5", "BBC Four", "BBC One"), rows());

		// Dragging row 0 onto row 1 swaps the first two channels.
		drag(0, 1);
		assertEquals(List.of("ITV", "BBC Two", "Channel 4", "Channel 5", "BBC Four", "BBC One"), rows());

		showRadio();
		// The switch shows the radio list in place of the TV rows.
		assertEquals(List.of("BBC Radio 1", "BBC Radio 2", "BBC Radio 4"), rows());

		activity.findViewById(R.id.selectsort_saveBtn).performClick();
		waitFor("save", () -> ShadowDialog.getLatestDialog() != null);
		AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Your channels have been updated", shadowOf(done).getMessage().toString());
		done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(true, activity.isFinishing());
		List<String> saved = new ArrayList<>();
		for (Channel c : client.GetUserContext().UserPreferences.TvChannels) saved.add(c.Name);
		// Only selected TV channels are saved, in their dragged order: BBC One, removed above, is
		// absent, and the radio rows are not in TvChannels.
		assertEquals(List.of("ITV", "BBC Two", "Channel 4", "Channel 5", "BBC Four"), saved);
	}

	@Test
	public void anEmptyListIsNotSaved() {
		showRadio();
		// Position 0 each time works because a removed row moves below the still-selected ones, so
		// all three radio channels end up removed.
		for (int i = 0; i < 3; i++) addOrRemove(0);
		activity.findViewById(R.id.selectsort_saveBtn).performClick();
		assertEquals("Sorry, No Channels Found", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
	}

	@Test
	public void aFilteredRowMovesAmongTheFilteredRowsOnly() {
		search("bbc");
		addOrRemove(0);
		// Under the filter, removing BBC One moves it only past the remaining selected filtered
		// row (BBC Two) and stays ahead of BBC Four.
		assertEquals(List.of("BBC Two", "BBC One", "BBC Four"), rows());
	}

	@Test
	public void aSignInKeepsTheSearchOnTheReloadedChannels() {
		search("bbc");
		boolean[] signedIn = { false };
		client.Login("ben@example.com", "password1", new RTServiceClient.OnResult() {
			public void Success() {
				signedIn[0] = true;
			}

			public void Failed(RTServiceClientException ex) {
				throw new AssertionError("sign-in failed");
			}
		});
		waitFor("sign-in", () -> signedIn[0]);
		// Signing in reloads the channels; the progress view going GONE marks the reload as done.
		waitFor("channels", () -> activity.findViewById(R.id.selectsort_progressview).getVisibility() == View.GONE);
		addOrRemove(0);
		// The toast names BBC One, so the first row after the reload is still filtered by "bbc".
		assertEquals("BBC One Removed", ShadowToast.getTextOfLatestToast());
	}

	/** Channel names of the shown rows, in adapter order. */
	private List<String> rows() {
		idle();
		// Children can be attached in any order during animations, so a TreeMap keyed by adapter
		// position returns names in adapter order; rows still being removed have NO_POSITION and
		// are skipped.
		TreeMap<Integer, String> byPosition = new TreeMap<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			int position = list.getChildAdapterPosition(row);
			if (position != RecyclerView.NO_POSITION) {
				byPosition.put(position, ((TextView) row.findViewById(R.id.selectsort_channelname)).getText().toString());
			}
		}
		return new ArrayList<>(byPosition.values());
	}

	private View row(int position) {
		// findViewHolderForAdapterPosition gives null for a row that is not laid out, so callers
		// need the row on screen.
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	private void addOrRemove(int position) {
		row(position).findViewById(R.id.selectsort_addremoveBtn).performClick();
		idle();
	}

	private void showRadio() {
		((Switch) activity.findViewById(R.id.selectsort_tvradioSwitch)).setChecked(true);
		idle();
	}

	private void search(String text) {
		((EditText) activity.findViewById(R.id.selectsort_searchfield)).setText(text);
		idle();
	}

	/** Presses the row's drag handle and moves it down to the target row, then lets go. */
	private void drag(int from, int to) {
		View handle = row(from).findViewById(R.id.selectsort_dragHandle);
		int[] at = new int[2];
		int[] origin = new int[2];
		handle.getLocationInWindow(at);
		list.getLocationInWindow(origin);
		// dispatchTouchEvent takes coordinates relative to the list, so the handle's window
		// location is offset by the list's and moved to the handle's centre.
		float x = at[0] - origin[0] + handle.getWidth() / 2f;
		float y = at[1] - origin[1] + handle.getHeight() / 2f;
		// The finger ends half a row past the target's top, e.g. tops 0 and 100 with rows 100 high
		// give 150, so it passes the target's middle.
		float distance = row(to).getTop() - row(from).getTop() + row(from).getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		touch(down, MotionEvent.ACTION_DOWN, x, y);
		// Four moves of a quarter each feed the list a gradual drag rather than one jump.
		for (int step = 1; step <= 4; step++) {
			touch(down, MotionEvent.ACTION_MOVE, x, y + distance * step / 4);
		}
		touch(down, MotionEvent.ACTION_UP, x, y + distance);
	}

	private void touch(long down, int action, float x, float y) {
		// All events share the gesture's down time so the list treats them as one gesture; recycle
		// returns the event to its pool after dispatch.
		MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
		list.dispatchTouchEvent(event);
		event.recycle();
		idle();
	}

	private static void idle() {
		// idleFor advances the clock, so delayed work such as animations runs, not just what is
		// already due.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
	}
}
