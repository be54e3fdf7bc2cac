package uk.co.dralaza.mobile.workmobile.folders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;

import uk.co.dralaza.mobile.AppTestRunner;
import uk.co.dralaza.mobile.TestApp;

/**
 * bob's group has logon form 104 (auto-upload): it opens after logon, without Save as draft;
 * Save goes to the main menu and uploads it at once; saved with no server, it waits in the
 * outbox, where it can be neither marked for deletion nor opened; Cancel, after the prompt,
 * ends the app (exit is allowed on Android).
 */
@RunWith(AppTestRunner.class)
public class LogonFormTest {

	@Test
	public void saveUploadsOrWaitsAndCancelExits() throws Exception {
		TestApp.start();
		logOn();
		String screen = TestApp.screen();
		assertTrue(screen, screen.contains("Vehicle registration"));
		assertTrue(screen, screen.contains("<Save> <Cancel>"));
		assertFalse(screen, screen.contains("Save as draft"));
		TestApp.type(0, "AB12CDE");
		TestApp.command("Save");
		TestApp.waitForState(4);
		TestApp.waitFor("Forms (2) Outbox (0) Drafts (0) Synchronise");
		String received = received();
		assertTrue(received, received.contains("UserFormId=\"104\""));
		assertTrue(received, received.contains("Caption=\"Vehicle registration\" FieldValue=\"AB12CDE\""));

		// no server: the logon after the next sign-out is made offline, and the form waits in the outbox
		signOut();
		TestApp.network(false);
		TestApp.server.stop();
		logOn();
		TestApp.type(0, "XY99ZZZ");
		TestApp.command("Save");
		TestApp.waitForState(4);
		TestApp.waitFor("Outbox (1)");
		TestApp.settle();
		TestApp.tap("Outbox");
		TestApp.waitForState(13);
		TestApp.waitFor("Start of shift");
		TestApp.settle();
		assertEquals(0, TestApp.views(CheckBox.class).size());
		assertFalse(TestApp.screen(), TestApp.screen().contains("<Delete>"));
		TestApp.tap("Start of shift");
		TestApp.waitForToast("This form uploads automatically and cannot be edited.");
		TestApp.settle();
		assertEquals(13, uk.co.dralaza.mobile.workmobile.WorkMobile.getApplication().wmActionScreenManager.getCurrentState());
		TestApp.command("Back");
		TestApp.waitForState(4);
		TestApp.settle();

		signOut();
		logOn();
		TestApp.stopExit(true);
		try {
			TestApp.command("Cancel");
			TestApp.answer("Discard the logon form? You will be logged off.", "Discard");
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

	private static void logOn() throws Exception {
		TestApp.type(0, "bob");
		TestApp.type(1, "bob123");
		TestApp.command("Log on");
		TestApp.waitForState(8);
		TestApp.waitFor("Vehicle registration");
		TestApp.settle();
	}

	/** Auto sign-out (bob's group): the time is reached while the main menu is shown. */
	private static void signOut() throws Exception {
		TestApp.signOutTimeReached();
		TestApp.answer("You were logged off because the app was not used for a while. Please log on again.", "OK");
		TestApp.waitForState(2);
		TestApp.waitFor("<Log on>");
		TestApp.settle();
	}

	private static String received() throws Exception {
		StringBuilder sb = new StringBuilder();
		File[] files = new File(TestApp.server.getOutputDir(), "records").listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			sb.append(new String(Files.readAllBytes(files[i].toPath()), "UTF-8"));
		}
		return sb.toString();
	}
}
