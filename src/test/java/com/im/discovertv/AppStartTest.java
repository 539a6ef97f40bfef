/*
 * Checks that a freshly started MyApplication restores what the running one saved: the user
 * context, the client id, recorded and downloaded marks, a reminder and dated listings files. The
 * running app stores everything through its own service client. restart then builds a second
 * application on the same base context, and the assertions read the new client, waiting for the
 * watchlist fetch that starts at launch.
 */
package com.im.discovertv;

import android.app.Application;
import android.content.Context;

import com.im.model.Broadcast;
import com.im.model.Listing;
import com.im.model.UserContext;
import com.im.model.WatchlistId;
import com.im.serviceclient.RTServiceClient;
import com.im.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends AppTest {

	/**
	 * One day in milliseconds.
	 */
	private static final long DAY = 86400000L;

	/** A new process's application over the same files, started the way the system starts it. */
	private static MyApplication restart(MyApplication running) {
		MyApplication restarted = new MyApplication();
		// attach is a hidden Application method, called by reflection so the new instance gets the
		// same base context and therefore the same files. onCreate then runs as it does when a
		// process starts.
		ReflectionHelpers.callInstanceMethod(Application.class, restarted, "attach",
				ReflectionHelpers.ClassParameter.from(Context.class, running.getBaseContext()));
		restarted.onCreate();
		return restarted;
	}

	@Test
	public void startRestoresSavedStateFetchesWatchlistAndDropsOldListings() {
		// The running app saves its state through its own event paths.
		MyApplication running = (MyApplication) RuntimeEnvironment.getApplication();
		RTServiceClient client = running.GetServiceClient();
		UserContext saved = new UserContext();
		saved.WatchlistId = "wl-m2"; // ben's, as user/logon gave it
		saved.FollowedWatchlistIds = new ArrayList<>(Arrays.asList(new WatchlistId(null, "p-stale")));
		client.SetUserContext(saved);
		client.StoreSkyClientID("sky-client-7");
		// Dividing and multiplying by 1000 drops the milliseconds, so the date comes back equal
		// after a round trip through a saved string.
		Date tomorrow = new Date((System.currentTimeMillis() + DAY) / 1000 * 1000); // broadcast times are whole seconds
		client.SetRecorded("PA-rec", tomorrow);
		client.SetDownloaded("PA-dl", new Date());
		// Two days before tomorrow is yesterday, so this recording lies in the past.
		Date started = new Date(tomorrow.getTime() - 2 * DAY);
		client.SetRecorded("PA-started", started); // dropped on reload, as is a download dated over a day ahead
		client.SetDownloaded("PA-far", new Date(tomorrow.getTime() + DAY));
		Listing listing = new Listing("ep-remind");
		listing.Broadcast = new Broadcast(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(tomorrow), null, "BBC One");
		// Sets a 15-minute reminder for tomorrow's broadcast. After the restart it must still fire
		// 15 minutes before the broadcast, to within one second.
		client.getRTNotificationManager().SetNotification(running, 15, listing);
		// The file names embed Date.toString. The one 31 days old must be deleted at start, while
		// the one a day old and the one with no readable date must stay.
		String old = "ListingsPeriod-TV-" + new Date(System.currentTimeMillis() - 31 * DAY) + "-0";
		String recent = "ListingsPeriod-Radio-" + new Date(System.currentTimeMillis() - DAY) + "-0";
		running.SaveFile(old, "{}");
		running.SaveFile(recent, "{}");
		running.SaveFile("ListingsPeriod-TV-undated-0", "{}");

		MyApplication restarted = restart(running);
		RTServiceClient restored = restarted.GetServiceClient();
		assertEquals("wl-m2", restored.GetUserContext().WatchlistId);
		assertEquals("sky-client-7", restored.GetSkyClientID());
		assertTrue(restored.IsRecorded("PA-rec", tomorrow));
		assertTrue(restored.IsDownloaded("PA-dl"));
		assertFalse(restored.IsRecorded("PA-started", started));
		assertFalse(restored.IsDownloaded("PA-far"));
		assertEquals(tomorrow.getTime() - 15 * 60000L,
				restored.getRTNotificationManager().GetNotification("ep-remind").getFireDate().getTime(), 1000);
		List<String> files = Arrays.asList(restarted.fileList());
		assertFalse(files.contains(old));
		assertTrue(files.contains(recent));
		assertTrue(files.contains("ListingsPeriod-TV-undated-0"));
		Function<List<WatchlistId>, List<String>> ids = l -> l.stream().map(w -> w.programmeId).collect(Collectors.toList());
		// Polls until the stale followed id is gone, which shows the launch-time fetch has
		// finished. The list must then equal the stub server's watchlist for that account.
		waitFor("watchlist", () -> !ids.apply(restored.GetUserContext().FollowedWatchlistIds).contains("p-stale"));
		assertEquals(ids.apply(StubServer.watchlistOf("ben@example.com")), ids.apply(restored.GetUserContext().FollowedWatchlistIds));
	}
}
