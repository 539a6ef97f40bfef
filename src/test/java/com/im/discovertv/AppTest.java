/*
 * StubServer starts once per class. Every test ends by draining AsyncTask's serial executor while
 * running the main looper, so no reply arrives during a later test.
 */
package com.im.discovertv;

import android.os.AsyncTask;
import android.os.Looper;

import com.im.stubserver.StubServer;

import org.junit.After;
import org.junit.BeforeClass;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's Robolectric tests: the stub server is up, and waitFor lets the app's
 * background calls finish while the main looper runs.
 */
public abstract class AppTest {

	@BeforeClass
	public static void startServer() {
		StubServer.start();
	}

	/** Calls still under way would answer into the next test's activities: they finish here. */
	@After
	public void finishServiceCalls() {
		AtomicBoolean done = new AtomicBoolean();
		// The marker task runs only after every task queued before it on the serial executor, so
		// done turning true means those calls have returned.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
		waitFor("service calls", done::get);
	}

	protected static void waitFor(String what, BooleanSupplier done) {
		// Allows twenty seconds before failing.
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			// Running the main looper delivers results that background threads have posted back,
			// while the loop keeps polling.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		// A final idle delivers callbacks queued just as the condition became true.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
