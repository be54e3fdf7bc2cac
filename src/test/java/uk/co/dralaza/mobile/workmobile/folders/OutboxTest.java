package uk.co.dralaza.mobile.workmobile.folders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;

import uk.co.dralaza.mobile.AppTestRunner;
import uk.co.dralaza.mobile.TestApp;

/**
 * The outbox (state 13): its list, a record opened to edit it (Save keeps the change, Cancel
 * discards only the change), and a selection deleted after the prompt.
 */
@RunWith(AppTestRunner.class)
public class OutboxTest {

	@Test
	public void listEditAndDelete() throws Exception {
		TestApp.start();
		TestApp.logOn("alice", "alice123");
		fill("SN-1");
		fill("SN-2");
		TestApp.waitFor("Outbox (2)");

		TestApp.tap("Outbox");
		TestApp.waitForState(13);
		TestApp.waitFor("Equipment check");
		assertEquals(2, TestApp.views(CheckBox.class).size());
		String serial = open();
		TestApp.type(1, serial + " edited");
		TestApp.command("Save");
		backToOutbox();
		assertEquals(serial + " edited", open());

		TestApp.type(1, "thrown away");
		TestApp.command("Cancel");
		TestApp.answer("Discard the changes to this form?", "Discard");
		backToOutbox();
		assertEquals(serial + " edited", open());
		TestApp.command("Cancel");
		TestApp.answer("Discard the changes to this form?", "Discard");
		backToOutbox();

		// the record on top is marked and deleted; the other one stays
		TestApp.views(CheckBox.class).get(0).setChecked(true);
		TestApp.command("Delete");
		TestApp.answer("Delete the selected items?", "OK");
		backToOutbox();
		assertEquals(1, TestApp.views(CheckBox.class).size());
		String left = open();
		assertTrue(left, left.startsWith("SN-"));
		TestApp.command("Cancel");
		TestApp.answer("Discard the changes to this form?", "Discard");
		backToOutbox();
		TestApp.command("Back");
		TestApp.waitForState(4);
		TestApp.waitFor("Outbox (1)");
	}

	/** Fills an Equipment check with a serial number and saves it to the outbox. */
	private static void fill(String serial) throws Exception {
		TestApp.tap("Forms");
		TestApp.waitForState(7);
		TestApp.waitFor("Equipment check");
		TestApp.tap("Equipment check");
		TestApp.waitForState(8);
		TestApp.waitFor("Serial number");
		TestApp.settle();
		TestApp.type(1, serial);
		TestApp.command("Save");
		TestApp.waitForState(7);
		TestApp.waitFor("Site inspection");
		TestApp.command("Back");
		TestApp.waitForState(4);
	}

	/** Opens the first record of the outbox and gives its serial number. */
	private static String open() throws Exception {
		TestApp.tap("Equipment check");
		TestApp.waitForState(12);
		TestApp.waitFor("Serial number");
		TestApp.settle();
		return TestApp.views(EditText.class).get(1).getText().toString();
	}

	private static void backToOutbox() throws Exception {
		TestApp.waitForState(13);
		TestApp.waitFor("<Delete>");
		TestApp.settle();
	}
}
