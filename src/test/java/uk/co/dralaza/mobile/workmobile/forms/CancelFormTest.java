/*
 * Fills the first page of a Site inspection, then pages forward and back so that an autosave
 * exists before Cancel is pressed. The discard question is answered once each way: the first
 * answer is checked against the screen state and the typed text, and the second against the drafts
 * and outbox folders and the Drafts (0) count on the main menu.
 */
package uk.co.dralaza.mobile.workmobile.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;

import uk.co.dralaza.mobile.AppTestRunner;
import uk.co.dralaza.mobile.TestApp;
import uk.co.dralaza.mobile.workmobile.WorkMobile;

/** Cancel asks first; keeping the form changes nothing, discarding drops it and its autosave. */
@RunWith(AppTestRunner.class)
public class CancelFormTest {

	@Test
	public void cancelAsksThenDiscardsTheFormAndItsAutosave() throws Exception {
		TestApp.start();
		TestApp.logOn("alice", "alice123");
		TestApp.tap("Forms");
		TestApp.waitFor("Site inspection");
		TestApp.tap("Site inspection");
		TestApp.waitForState(8);
		TestApp.waitFor("<Next>");
		TestApp.command("Next");
		TestApp.waitFor("Site name");
		TestApp.type(0, "Pump house 3");
		TestApp.pick("Condition", "Good");
		// paging autosaves the record
		TestApp.command("Next");
		TestApp.waitFor("Quantity");
		TestApp.command("Previous");
		TestApp.waitFor("Site name");

		TestApp.command("Cancel");
		// Answering Cancel keeps the form, so the state must still be 8, the one the form opened
		// in, and the first text box must still hold the typed site name.
		TestApp.answer("Discard the changes to this form?", "Cancel");
		assertEquals(8, WorkMobile.getApplication().wmActionScreenManager.getCurrentState());
		assertEquals("Pump house 3", ((EditText) TestApp.views(EditText.class).get(0)).getText().toString());

		TestApp.command("Cancel");
		TestApp.answer("Discard the changes to this form?", "Discard");
		TestApp.waitForState(7);
		TestApp.waitFor("<Back>");
		// Drafts is where the paging autosave is kept, so this fails if Discard leaves the
		// autosave behind.
		assertTrue(WorkMobile.getApplication().getDraftsFolder().isEmpty());
		assertTrue(WorkMobile.getApplication().getOutboxFolder().isEmpty());
		TestApp.command("Back");
		TestApp.waitFor("Drafts (0)");
	}
}
