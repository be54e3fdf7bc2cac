package uk.co.dralaza.mobile.workmobile.folders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

import uk.co.dralaza.mobile.AppTestRunner;
import uk.co.dralaza.mobile.TestApp;
import uk.co.dralaza.mobile.workmobile.ui.android.FancyImageButton;

/**
 * Drafts (state 19, DraftsState): the folder view and the all-records view; a draft opened,
 * finished and saved to the outbox; a job refused on delete; a record copied with FormCopier
 * (a "- Copy" draft with its own subform records; a copy is not copied again); a draft deleted.
 */
@RunWith(AppTestRunner.class)
public class DraftsTest {

	@Test
	public void folderViewOpenFinishCopyAndDelete() throws Exception {
		TestApp.start();
		TestApp.logOn("alice", "alice123");

		// three drafts: a form, a form with a subform record, a job
		openForm("Equipment check", "Serial number");
		TestApp.type(1, "SN-D");
		saveAsDraft(7);
		openForm("Site inspection", "Measurements");
		TestApp.click("Defects");
		TestApp.waitFor("Defect count");
		addDefect("Crack");
		saveAsDraft(7);
		TestApp.tap("Inbox");
		TestApp.waitForState(11);
		TestApp.waitFor("Showing 4 of 4");
		TestApp.tap("Replace pump seal");
		TestApp.waitForState(18);
		TestApp.command("Next");
		TestApp.waitForState(12);
		TestApp.waitFor("Riverside Dairy");
		TestApp.settle();
		saveAsDraft(11);
		TestApp.command("Back");
		TestApp.waitForState(4);
		TestApp.waitFor("Outbox (0) Drafts (3)");

		// the all-records view, the folder view and one form's folder
		TestApp.tap("Drafts");
		TestApp.waitForState(19);
		TestApp.waitFor("<View folders>");
		assertEquals(3, items().size());
		TestApp.command("View folders");
		TestApp.waitFor("<View all>");
		assertEquals("[Equipment check, Job report, Site inspection]", items().toString());
		TestApp.tap("Equipment check");
		TestApp.waitFor("<Copy>");
		assertEquals(1, items().size());
		TestApp.command("Back");
		TestApp.waitFor("<View all>");
		TestApp.command("View all");
		TestApp.waitFor("<View folders>");

		// a draft finished: Save sends it to the outbox and the drafts list loses it
		TestApp.tap("Equipment check");
		TestApp.waitForState(12);
		TestApp.waitFor("Serial number");
		TestApp.settle();
		assertEquals("SN-D", TestApp.views(EditText.class).get(1).getText().toString());
		TestApp.command("Save");
		TestApp.waitForState(19);
		TestApp.waitFor("<Copy>");
		TestApp.settle();
		assertEquals(2, items().size());

		// a job is not deleted
		TestApp.mark("Replace pump seal");
		TestApp.command("Delete");
		TestApp.waitForToast("Jobs cannot be deleted.");
		TestApp.command("Select none");

		// a copy with its subform record; a copy is not copied again
		TestApp.mark("Site inspection");
		TestApp.command("Copy");
		TestApp.waitFor("Site inspection- Copy");
		TestApp.settle();
		assertEquals(3, items().size());
		TestApp.command("Select none");
		TestApp.mark("Site inspection- Copy");
		TestApp.command("Copy");
		TestApp.waitForToast("You cannot copy a copy!");
		TestApp.settle();
		TestApp.command("Select none");
		assertEquals(3, items().size());

		// the original is deleted; the copy keeps a subform record of its own
		TestApp.mark("Site inspection");
		TestApp.command("Delete");
		TestApp.answer("Delete the selected items?", "OK");
		TestApp.waitFor("<Copy>");
		TestApp.settle();
		List<String> left = items();
		assertEquals(2, left.size());
		assertTrue(left.toString(), left.toString().contains("Site inspection- Copy"));
		TestApp.tap("Site inspection- Copy");
		TestApp.waitForState(12);
		TestApp.waitFor("Measurements");
		TestApp.settle();
		TestApp.click("Defects");
		TestApp.waitFor("Defect count");
		TestApp.settle();
		openSubform(20, "Crack");
		TestApp.command("Done");
		TestApp.waitForState(12);
		TestApp.waitFor("Defect count");
		TestApp.settle();
		TestApp.command("Cancel");
		TestApp.answer("Discard the changes to this form?", "Discard");
		TestApp.waitForState(19);
		TestApp.waitFor("<Copy>");
		TestApp.settle();
		TestApp.command("Back");
		TestApp.waitForState(4);
		TestApp.waitFor("Outbox (1) Drafts (2)");
	}

	private static void openForm(String form, String shown) throws Exception {
		TestApp.tap("Forms");
		TestApp.waitForState(7);
		TestApp.waitFor(form);
		TestApp.tap(form);
		TestApp.waitForState(8);
		TestApp.waitFor(shown);
		TestApp.settle();
	}

	private static void saveAsDraft(int returnState) throws Exception {
		TestApp.command("Save as draft");
		TestApp.waitForState(returnState);
		TestApp.waitFor("<Back>");
		TestApp.settle();
		if (returnState == 7) {
			TestApp.command("Back");
			TestApp.waitForState(4);
		}
	}

	/**
	 * Opens the classic subform of the page shown; as a user, waits the 1.5 seconds for which the
	 * button blocks commands against repeated taps.
	 */
	private static void openSubform(int state, String shown) throws Exception {
		TestApp.views(FancyImageButton.class).get(0).performClick();
		TestApp.waitForState(state);
		TestApp.waitFor(shown);
		TestApp.settle();
		long end = System.currentTimeMillis() + 1600;
		while (System.currentTimeMillis() < end) {
			TestApp.idle();
		}
	}

	/** Adds a record to the classic subform on the page shown, and comes back to the form. */
	private static void addDefect(String defect) throws Exception {
		openSubform(21, "Severity");
		TestApp.type(0, defect);
		TestApp.command("Done");
		TestApp.waitForState(20);
		TestApp.waitFor(defect);
		TestApp.settle();
		TestApp.command("Done");
		TestApp.waitForState(8);
		TestApp.waitFor("Defect count");
		TestApp.settle();
	}

	/** The rows of the list shown: the texts of each row. */
	private static List<String> items() {
		List<String> rows = new ArrayList<String>();
		for (ListView list : TestApp.views(ListView.class)) {
			for (int i = 0; i < list.getChildCount(); i++) {
				rows.add(TestApp.text(list.getChildAt(i)).trim());
			}
		}
		return rows;
	}
}
