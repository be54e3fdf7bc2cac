/*
 * Logs on, opens Help and checks that its text contains each expected line and command. Reset
 * camera must then set the stored camera preference back to 0 and show a toast. The app must stay
 * in help state 5 until Back returns it to state 4.
 */
package uk.co.dralaza.mobile.workmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import uk.co.dralaza.mobile.AppTestRunner;
import uk.co.dralaza.mobile.TestApp;

/** Help (state 5): what the app tells of itself and the user, and its commands (reset camera). */
@RunWith(AppTestRunner.class)
public class HelpTest {

	@Test
	public void helpScreen() throws Exception {
		TestApp.start();
		TestApp.logOn("alice", "alice123");
		TestApp.tap("Help");
		TestApp.waitForState(5);
		// Waits for the pending-notifications line so the screen is read once it holds that text.
		TestApp.waitFor("Status Notifications Pending : 0");
		String help = TestApp.screen();
		for (String shown : new String[] { "WorkMobile version 1.110.18743 by ", "Forms created by: alice", "Logged on as alice since ", "Forms waiting to upload: 0",
				"Forms: start a new form.", "Inbox: the jobs sent to you.", "Outbox: forms waiting to be uploaded.",
				"Drafts: forms you saved to finish later.", "Synchronise: upload", "Support: support@example.com",
				"Device ID: test-device", "Platform: android", "<Change password>", "<Reset camera>", "<Back>" }) {
			// Each string is checked as a substring; the message gives the missing text and the
			// whole screen.
			assertTrue(shown + " in " + help, help.contains(shown));
		}

		// the camera choice (in-app or the platform's camera) is forgotten
		SharedPreferences camera = RuntimeEnvironment.getApplication().getSharedPreferences("CAMERAPREFERENCE", Context.MODE_PRIVATE);
		// Stores 1 first so that a reset to 0 can be seen. The -1 default in the check below makes
		// a removed key fail too.
		camera.edit().putInt("CAMERA_SETTING", 1).commit();
		TestApp.command("Reset camera");
		TestApp.waitForToast("Camera settings have been reset");
		assertEquals(0, camera.getInt("CAMERA_SETTING", -1));
		// Resetting the camera leaves the app on the help screen rather than moving to another
		// state.
		assertEquals(5, WorkMobile.getApplication().wmActionScreenManager.getCurrentState());

		TestApp.command("Back");
		TestApp.waitForState(4);
	}
}
