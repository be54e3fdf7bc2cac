package uk.co.dralaza.mobile.workmobile.folders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;

import uk.co.dralaza.mobile.AppTestRunner;
import uk.co.dralaza.mobile.TestApp;

/**
 * Sent items (state 27, the sent folder on for alice): the status the server gives
 * (confirmreceipt2), a record opened read-only with Cancel and Resend, Resend sending it again,
 * Check status, refused without a network.
 */
@RunWith(AppTestRunner.class)
public class SentTest {

	@Test
	public void readOnlyResendAndCheckStatus() throws Exception {
		TestApp.start();
		TestApp.logOn("alice", "alice123");
		send("SN-S");
		TestApp.waitFor("Sent (1)");

		// shown, the list asks the server for the status of its records (not again when rebuilt with them)
		TestApp.tap("Sent");
		TestApp.waitForState(27);
		TestApp.waitFor("Status: Received Received 20");
		TestApp.settle();
		TestApp.command("Back");
		TestApp.waitForState(4);
		send("SN-T");
		TestApp.waitFor("Sent (2)");
		// shown without a network, it asks nothing, and the new record's status stays unknown
		TestApp.network(false);
		TestApp.tap("Sent");
		TestApp.waitForState(27);
		TestApp.waitForToast("You have no network access to check latet status of sent messages");
		TestApp.waitFor("Status: Unknown");
		TestApp.network(true);
		TestApp.settle();

		// Check status: the record not known as received is asked for, the other is known
		TestApp.command("Check status");
		TestApp.settle();
		TestApp.waitFor("Status: Received Received 20");
		assertFalse(TestApp.screen(), TestApp.screen().contains("Unknown"));

		// read-only, with Cancel and Resend only
		TestApp.tap("Equipment check");
		TestApp.waitForState(12);
		TestApp.waitFor("Serial number");
		TestApp.settle();
		EditText serial = TestApp.views(EditText.class).get(1);
		String sent = serial.getText().toString();
		assertTrue(sent, sent.startsWith("SN-"));
		assertFalse(serial.isEnabled());
		String screen = TestApp.screen();
		assertTrue(screen, screen.contains("<Resend> <Cancel>"));
		assertFalse(screen, screen.contains("<Save"));
		TestApp.command("Resend");
		TestApp.waitForToast("Resent Successfully");
		assertEquals(2, count("FieldValue=\"" + sent + "\""));
		TestApp.command("Cancel");
		TestApp.waitForState(27);
		TestApp.waitFor("<Check status>");
		TestApp.settle();

		// records known as received are not asked for again
		TestApp.command("Check status");
		TestApp.waitForToast("All items marked as received");
		TestApp.settle();
		TestApp.command("Back");
		TestApp.waitForState(4);
		TestApp.waitFor("Sent (2)");
	}

	/** Fills an Equipment check, saves it and synchronises: it goes to the server and to Sent. */
	private static void send(String serialNumber) throws Exception {
		TestApp.tap("Forms");
		TestApp.waitForState(7);
		TestApp.waitFor("Equipment check");
		TestApp.tap("Equipment check");
		TestApp.waitForState(8);
		TestApp.waitFor("Serial number");
		TestApp.settle();
		TestApp.type(1, serialNumber);
		TestApp.command("Save");
		TestApp.waitForState(7);
		TestApp.waitFor("Site inspection");
		TestApp.settle();
		TestApp.command("Back");
		TestApp.waitForState(4);
		TestApp.tap("Synchronise");
		TestApp.settle();
		TestApp.waitFor("Outbox (0)");
		assertEquals(1, count("FieldValue=\"" + serialNumber + "\""));
	}

	/** How many records the server received whose text holds the given text. */
	private static int count(String text) throws Exception {
		int n = 0;
		File[] files = new File(TestApp.server.getOutputDir(), "records").listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			for (String line : Files.readAllLines(files[i].toPath())) {
				n += line.contains(text) ? 1 : 0;
			}
		}
		return n;
	}
}
