package uk.co.dralaza.mobile.workmobile;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLog;

import uk.co.dralaza.mobile.AppTestRunner;
import uk.co.dralaza.mobile.TestApp;

/**
 * Logons that fail: an empty user name is refused on the device, a wrong password by the server;
 * either way the user stays on the logon screen with the message the text table holds.
 */
@RunWith(AppTestRunner.class)
public class WrongPasswordTest {

	@Test
	public void refusedLogons() throws Exception {
		TestApp.start();
		ShadowLog.clear();
		TestApp.type(1, "alice123");
		TestApp.command("Log on");
		TestApp.waitForToast("Enter a Username and Password");
		assertEquals(2, WorkMobile.getApplication().wmActionScreenManager.getCurrentState());
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("WMLog")) {
			assertEquals("no request: " + item.msg, -1, item.msg.indexOf("SERVICE"));
		}

		TestApp.type(0, "alice");
		TestApp.type(1, "wrong");
		TestApp.command("Log on");
		TestApp.answer("The username or password is not recognised.", "OK");
		TestApp.waitFor("<Log on>");
		assertEquals(2, WorkMobile.getApplication().wmActionScreenManager.getCurrentState());
		assertEquals(null, WorkMobile.getAccessToken());
	}
}
