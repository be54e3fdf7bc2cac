package uk.co.dralaza.mobile.workmobile.forms;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import uk.co.dralaza.mobile.AppTestRunner;
import uk.co.dralaza.mobile.TestApp;

/** Forms on the main menu lists the user's forms; picking one opens a new record of it. */
@RunWith(AppTestRunner.class)
public class OpenFormTest {

	@Test
	public void aFormPickedFromTheListOpensWithItsCommands() throws Exception {
		TestApp.start();
		TestApp.logOn("alice", "alice123");
		TestApp.tap("Forms");
		TestApp.waitForState(7);
		TestApp.waitFor("Site inspection");
		for (String form : new String[] { "Background recording", "Equipment check", "Job report", "Media capture" }) {
			assertTrue(form, TestApp.screen().contains(form));
		}

		TestApp.tap("Site inspection");
		TestApp.waitForState(8);
		TestApp.waitFor("<Form explorer>");
		String screen = TestApp.screen();
		// The form opens on its explorer: a button for the title page and one for each page break.
		for (String page : new String[] { "Site inspection", "Measurements", "Defects", "Readings" }) {
			assertTrue(page + " in " + screen, screen.contains(page));
		}
		// the library holds documents, so a form offers it too
		for (String command : new String[] { "<Cancel>", "<Save>", "<Save as draft>", "<Library>", "<Next>" }) {
			assertTrue(command + " in " + screen, screen.contains(command));
		}
		assertFalse("no page before the first", screen.contains("<Previous>"));
	}
}
