/*
 * Opens Site inspection, types only into the second text box of its first page and saves it as a
 * draft. It then reads the drafts folder directly to check the stored record's status and values,
 * that no other record sits beside it, and that the outbox stays empty.
 */
package uk.co.dralaza.mobile.workmobile.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Enumeration;

import org.junit.Test;
import org.junit.runner.RunWith;

import uk.co.dralaza.mobile.AppTestRunner;
import uk.co.dralaza.mobile.TestApp;
import uk.co.dralaza.mobile.workmobile.UserFormRecord;
import uk.co.dralaza.mobile.workmobile.WorkMobile;

/** Save as draft keeps an unfinished form in drafts, without checking it. */
@RunWith(AppTestRunner.class)
public class DraftTest {

	@Test
	public void anIncompleteFormIsKeptInDrafts() throws Exception {
		TestApp.start();
		TestApp.logOn("alice", "alice123");
		TestApp.tap("Forms");
		TestApp.waitFor("Site inspection");
		TestApp.tap("Site inspection");
		TestApp.waitForState(8);
		TestApp.waitFor("<Next>");
		TestApp.command("Next");
		TestApp.waitFor("Site name");

		// Condition, a required field, stays empty.
		TestApp.type(1, "Gate locked, to come back");
		TestApp.command("Save as draft");
		TestApp.waitForState(7);
		TestApp.waitFor("<Back>");
		Enumeration drafts = WorkMobile.getApplication().getDraftsFolder().records();
		UserFormRecord draft = (UserFormRecord) drafts.nextElement();
		assertEquals(UserFormRecord.RECORD_STATUS_DRAFT, draft.getRecordStatus());
		assertEquals("Gate locked, to come back", draft.getComponentValuesLookup().get("1004"));
		// Field 1007 is stored as an empty string rather than refused, because Save as draft skips
		// the required-field check.
		assertEquals("", draft.getComponentValuesLookup().get("1007"));
		// A single nextElement followed by no further elements means the folder holds exactly one
		// record.
		assertTrue("only the draft: no autosave left", !drafts.hasMoreElements());
		assertTrue(WorkMobile.getApplication().getOutboxFolder().isEmpty());
		TestApp.command("Back");
		TestApp.waitFor("Drafts (1)");
	}
}
