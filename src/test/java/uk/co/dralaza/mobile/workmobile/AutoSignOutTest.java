package uk.co.dralaza.mobile.workmobile;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

import uk.co.dralaza.mobile.AppTestRunner;
import uk.co.dralaza.mobile.TestApp;

/**
 * Auto sign-out (bob's group: after 8 hours): a menu screen prompts and returns to the logon
 * screen; a form on screen when the time comes puts the prompt off until a menu is shown again.
 */
@RunWith(AppTestRunner.class)
public class AutoSignOutTest {

	@Test
	public void signsOutOnAMenuScreen() throws Exception {
		TestApp.start();
		logOnBob();

		TestApp.tap("Help");
		TestApp.waitForState(5);
		TestApp.signOutTimeReached();
		// the app polls every 10 seconds: the help form lets the time pass without a prompt
		long end = System.currentTimeMillis() + 12000;
		while (System.currentTimeMillis() < end) {
			TestApp.idle();
		}
		assertFalse(ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		TestApp.command("Back");
		TestApp.answer("You were logged off because the app was not used for a while. Please log on again.", "OK");
		TestApp.waitForState(2);
		TestApp.waitFor("<Log on>");
	}

	/** bob logs on and fills his group's logon form, which leads to the main menu. */
	static void logOnBob() throws Exception {
		TestApp.type(0, "bob");
		TestApp.type(1, "bob123");
		TestApp.command("Log on");
		TestApp.waitForState(8);
		TestApp.waitFor("Vehicle registration");
		TestApp.settle();
		TestApp.type(0, "AB12CDE");
		TestApp.command("Save");
		TestApp.waitForState(4);
		TestApp.waitFor("Help");
	}
}
