package uk.co.dralaza.mobile.workmobile.subforms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.w3c.dom.Element;

import uk.co.dralaza.mobile.AppTestRunner;
import uk.co.dralaza.mobile.TestApp;

/**
 * Inline subform (Readings of form 100, records of form 111): paging into its page shows the list of
 * its records, records are added in place and paged with next and previous, paging out returns to
 * the parent's pages, and the parent sent carries the records linked to it.
 */
@RunWith(AppTestRunner.class)
public class InlineSubformTest {

	@Test
	public void pageInAddPageThroughAndOut() throws Exception {
		TestApp.start();
		TestApp.logOn("alice", "alice123");
		TestApp.tap("Forms");
		TestApp.waitFor("Site inspection");
		TestApp.tap("Site inspection");
		TestApp.waitForState(8);
		TestApp.waitFor("<Next>");
		TestApp.command("Next");
		TestApp.waitFor("Site name");
		TestApp.type(0, "North yard");
		TestApp.pick("Condition", "Good");
		act("Next");
		TestApp.waitFor("Unit price");
		act("Next");
		TestApp.waitFor("Defect count");
		act("Next");
		// the page of the Readings heading, then the subform's own page: its list
		act("Next");
		waitForList("There are no items.");

		act("Add");
		TestApp.waitForState(21);
		TestApp.waitFor("Pressure");
		TestApp.type(0, "5");
		act("Done");
		waitForList("5 - 12:00");
		act("Add");
		TestApp.waitForState(21);
		TestApp.waitFor("Pressure");
		TestApp.type(0, "7");
		act("Done");
		waitForList("Showing 2 of 2");

		// records page in place: Next keeps the changes, Previous drops them
		TestApp.tap("5 - 12:00");
		TestApp.waitForState(22);
		TestApp.waitFor("[edit: 5]");
		assertTrue(TestApp.screen(), TestApp.screen().contains("<Next>") && !TestApp.screen().contains("<Previous>"));
		TestApp.type(0, "6");
		act("Next");
		TestApp.waitFor("[edit: 7]");
		assertTrue(TestApp.screen(), TestApp.screen().contains("<Previous>") && !TestApp.screen().contains("<Next>"));
		TestApp.type(0, "8");
		act("Previous");
		TestApp.answer("Discard the changes", "Discard");
		TestApp.waitFor("[edit: 6]");
		act("Done");
		waitForList("6 - 12:00");
		assertTrue(TestApp.screen(), TestApp.screen().contains("7 - 12:00"));

		// paging out goes back to the parent's pages; paging in again shows the records kept
		act("Previous");
		TestApp.waitForState(8);
		act("Previous");
		TestApp.waitFor("Defect count");
		act("Next");
		act("Next");
		waitForList("Showing 2 of 2");
		assertTrue(TestApp.screen(), TestApp.screen().contains("6 - 12:00") && TestApp.screen().contains("7 - 12:00"));

		// the parent sent: both records go with it, linked to it and to the inline subform field
		act("Previous");
		TestApp.waitForState(8);
		act("Save");
		TestApp.waitForState(7);
		TestApp.waitFor("Media capture");
		TestApp.command("Back");
		TestApp.waitForState(4);
		TestApp.waitFor("Outbox (1)");
		TestApp.tap("Synchronise");
		TestApp.waitForToast("Synchronised.");
		List<Element> actions = TestApp.receivedRecords();
		assertEquals(3, actions.size());
		Element parent = actions.get(2);
		assertEquals("100", parent.getAttribute("UserFormId"));
		List<String> pressures = new ArrayList<String>();
		for (Element reading : actions.subList(0, 2)) {
			assertEquals("111", reading.getAttribute("UserFormId"));
			assertEquals(parent.getAttribute("UserFormActionId"), reading.getAttribute("ParentFormActionId"));
			assertEquals("1026", reading.getAttribute("ParentFormFieldId"));
			pressures.add(TestApp.fieldValue(reading, "1112"));
		}
		Collections.sort(pressures);
		assertEquals("[6, 7]", pressures.toString());
	}

	/**
	 * Picks a command as a user does: once the screen is no longer busy, and after a pause (the app
	 * takes no page move for two seconds of the main thread's clock after the last).
	 */
	private static void act(String caption) throws InterruptedException {
		TestApp.settle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		TestApp.idle();
		TestApp.command(caption);
	}

	/** Waits for the inline subform list (state 24) showing the text. */
	private static void waitForList(String text) throws InterruptedException {
		TestApp.waitForState(24);
		TestApp.waitFor("Readings");
		TestApp.waitFor(text);
	}
}
