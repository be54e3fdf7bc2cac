package uk.co.dralaza.mobile.workmobile;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

import uk.co.dralaza.mobile.AppTestRunner;
import uk.co.dralaza.mobile.TestApp;

/**
 * Offline logon: with no network (and so no server) the last user's name and password open the
 * cached data, with the message that the user works offline; another password is refused.
 */
@RunWith(AppTestRunner.class)
public class OfflineLogonTest {

	@Test
	public void cachedLogon() throws Exception {
		TestApp.start();
		AutoSignOutTest.logOnBob();
		RememberMeTest.signOut();
		// a restart reads the options back, the user's id with them (it names the user's sent-jobs store)
		WorkMobile.getApplication().loadOptions();
		assertEquals(2, WorkMobile.getApplication().getMobileUserId());

		TestApp.network(false);
		TestApp.server.stop();
		TestApp.type(0, "bob");
		TestApp.type(1, "wrong");
		TestApp.command("Log on");
		TestApp.answer("No network connection. Check the connection and try again.", "OK");
		TestApp.waitFor("<Log on>");
		assertEquals(2, WorkMobile.getApplication().wmActionScreenManager.getCurrentState());

		AutoSignOutTest.logOnBob();
		TestApp.waitForToast("The server cannot be reached. You are working offline.");
		TestApp.waitFor("Forms (2)");
		TestApp.tap("Help");
		TestApp.waitFor("Working offline as bob Forms waiting to upload: 1");
	}
}
