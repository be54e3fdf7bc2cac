/*
 * Saves one Equipment check form so the outbox holds one entry, then taps Exit and accepts the
 * upload prompt. It checks that the app ends with status 0, the activity is finishing, and the
 * server's records folder holds exactly one file containing the typed serial number.
 */
package uk.co.dralaza.mobile.workmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;

import uk.co.dralaza.mobile.AppTestRunner;
import uk.co.dralaza.mobile.TestApp;

/**
 * Exit from the main menu with a form in the outbox and a live logon: the app offers to upload
 * first, uploads the outbox to the server, and ends (ApplicationWrapper.exit).
 */
@RunWith(AppTestRunner.class)
public class ExitTest {

	@Test
	public void uploadsThenEnds() throws Exception {
		TestApp.start();
		TestApp.logOn("alice", "alice123");
		TestApp.tap("Forms");
		TestApp.waitForState(7);
		TestApp.waitFor("Equipment check");
		TestApp.tap("Equipment check");
		TestApp.waitForState(8);
		TestApp.waitFor("Serial number");
		TestApp.settle();
		TestApp.type(1, "SN-EXIT");
		TestApp.command("Save");
		TestApp.waitForState(7);
		TestApp.waitFor("Site inspection");
		TestApp.command("Back");
		TestApp.waitForState(4);
		TestApp.waitFor("Outbox (1)");

		// Paired with stopExit(false) in the finally block, so the setting is undone even when the
		// prompt or the wait fails.
		TestApp.stopExit(true);
		try {
			TestApp.tap("Exit");
			TestApp.answer("There are forms waiting to be uploaded. Upload them first?", "Upload");
			// Idles for up to 30 seconds until exitStatus is set; if it stays null, the assert
			// below fails.
			long end = System.currentTimeMillis() + 30000;
			while (TestApp.exitStatus == null && System.currentTimeMillis() < end) {
				TestApp.idle();
			}
		} finally {
			TestApp.stopExit(false);
		}
		assertEquals(Integer.valueOf(0), TestApp.exitStatus);
		assertTrue(TestApp.activity.get().isFinishing());
		// The upload is read back from the server's output, as UTF-8 text.
		File[] uploads = new File(TestApp.server.getOutputDir(), "records").listFiles();
		assertEquals(1, uploads.length);
		assertTrue(new String(java.nio.file.Files.readAllBytes(uploads[0].toPath()), "UTF-8").contains("SN-EXIT"));
	}
}
