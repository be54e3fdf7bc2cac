/*
 * Checks that Forgot password and Change password open server pages through ACTION_VIEW intents,
 * read back from the Robolectric activity shadow. With the network off, Forgot password shows a
 * toast and starts nothing. With it on, the intent carries the server page. After logon, Change
 * password opens a page whose URL carries the user name and the operation, and then the app exits
 * with status 0.
 */
package uk.co.dralaza.mobile.workmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;

import uk.co.dralaza.mobile.AppTestRunner;
import uk.co.dralaza.mobile.TestApp;

/**
 * Forgot password (logon screen) and change password (help screen) open the server's pages in the
 * platform browser; with no network the user is told so instead. Change password then ends the app.
 */
@RunWith(AppTestRunner.class)
public class PasswordPagesTest {

	@Test
	public void serverPagesInTheBrowser() throws Exception {
		TestApp.start();
		// Clears intents queued during start, so getNextStartedActivity sees only those this test
		// causes.
		shadowOf(TestApp.activity.get()).clearNextStartedActivities();
		TestApp.type(0, "alice");
		TestApp.network(false);
		press("Forgot password?");
		TestApp.waitForToast("No Internet Connection. Please try again later.");
		// Null here means nothing was started while offline.
		assertNull(shadowOf(TestApp.activity.get()).getNextStartedActivity());
		TestApp.network(true);
		press("Forgot password?");
		Intent browser = started();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://localhost:8080/FogtConMob.aspx", browser.getDataString());

		TestApp.type(1, "alice123");
		TestApp.command("Log on");
		TestApp.waitForState(4);
		TestApp.tap("Help");
		TestApp.waitForState(5);
		TestApp.stopExit(true);
		try {
			// stopExit(true) is undone in finally, so a failed intent check or wait still resets
			// it.
			TestApp.command("Change password");
			browser = started();
			assertEquals(Intent.ACTION_VIEW, browser.getAction());
			assertEquals("http://localhost:8080/PswdConfirmMob.aspx?username=alice&operation=passwordreset", browser.getDataString());
			long end = System.currentTimeMillis() + 30000;
			while (TestApp.exitStatus == null && System.currentTimeMillis() < end) {
				TestApp.idle();
			}
		} finally {
			TestApp.stopExit(false);
		}
		assertEquals(Integer.valueOf(0), TestApp.exitStatus);
		assertTrue(TestApp.activity.get().isFinishing());
	}

	/** The next activity the app started, waited for up to 30 seconds. */
	private static Intent started() throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		Intent intent;
		while ((intent = shadowOf(TestApp.activity.get()).getNextStartedActivity()) == null) {
			assertTrue("nothing started", System.currentTimeMillis() < end);
			TestApp.idle();
		}
		return intent;
	}

	/**
	 * Clicks the first Button whose text equals the caption exactly and idles once so the click is
	 * handled. If no button matches, it fails with the screen text.
	 */
	private static void press(String caption) throws InterruptedException {
		for (Button button : TestApp.views(Button.class)) {
			if (button.getText().toString().equals(caption)) {
				button.performClick();
				TestApp.idle();
				return;
			}
		}
		throw new AssertionError("no button " + caption + " on " + TestApp.screen());
	}
}
