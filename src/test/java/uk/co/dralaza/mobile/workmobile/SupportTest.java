package uk.co.dralaza.mobile.workmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLog;

import uk.co.dralaza.mobile.AppTestRunner;
import uk.co.dralaza.mobile.TestApp;

/**
 * Support (state 16, from the logon screen): reset and synchronise sets the data revision to 0 and
 * makes the next sync ask for every form again, where an ordinary sync asks for none; reset camera
 * keeps the support screen.
 */
@RunWith(AppTestRunner.class)
public class SupportTest {

	@Test
	public void forceFullResync() throws Exception {
		TestApp.start();
		AutoSignOutTest.logOnBob();
		RememberMeTest.signOut();
		int ordinary = logOnCountingRequests();
		RememberMeTest.signOut();

		TestApp.command("Support");
		TestApp.waitForState(16);
		String support = TestApp.screen();
		assertTrue(support, support.contains("Resetting makes WorkMobile download all your forms and jobs again. Only do this when support (support@example.com) asks you to."));
		for (String command : new String[] { "<Send log report>", "<Reset and synchronise>", "<Reset camera>", "<Back>" }) {
			assertTrue(support, support.contains(command));
		}
		assertTrue(support, support.contains("Data revision: 3"));
		TestApp.command("Reset and synchronise");
		TestApp.waitFor("Data revision: 0");
		TestApp.command("Reset camera");
		TestApp.waitForToast("Camera settings have been reset");
		assertEquals(16, WorkMobile.getApplication().wmActionScreenManager.getCurrentState());
		TestApp.command("Back");
		TestApp.waitForState(2);
		int forced = logOnCountingRequests();
		assertTrue(ordinary + " requests, then " + forced, forced > ordinary);
	}

	/** bob logs on again; the requests the app made (as its log shows them). */
	private static int logOnCountingRequests() throws Exception {
		ShadowLog.clear();
		AutoSignOutTest.logOnBob();
		int requests = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("WMLog")) {
			if (item.msg.startsWith("SERVICE Response return code")) {
				requests++;
			}
		}
		return requests;
	}
}
