package uk.co.dralaza.mobile.workmobile.inbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;

import uk.co.dralaza.mobile.AppTestRunner;
import uk.co.dralaza.mobile.TestApp;
import uk.co.dralaza.mobile.components.SubformComponentModel;
import uk.co.dralaza.mobile.workmobile.WorkMobile;
import uk.co.dralaza.mobile.workmobile.android.R;

/**
 * A job filled and saved goes to the outbox as completed, reaches the server with its values and
 * pre-filled subform, and leaves the inbox; offered again by the server afterwards, it stays sent.
 */
@RunWith(AppTestRunner.class)
public class InboxCompleteTest {

	@Test
	public void completedJobReachesServerAndLeavesInbox() throws Exception {
		TestApp.start();
		TestApp.logOn("alice", "alice123");
		// job 500 has priority 1: the inbox icon warns of it
		assertEquals(R.drawable.inbox_warning, inboxIcon());

		TestApp.tap("Inbox (4)");
		TestApp.waitForState(11);
		TestApp.waitFor("Showing 4 of 4");
		TestApp.tap("Fix boiler at Mill Lane");
		TestApp.waitForState(18);
		TestApp.command("Next");
		TestApp.waitForState(12);
		TestApp.waitFor("Mill Lane Bakery");
		// the job's subform is not read-only: its records may be added and deleted
		assertTrue(((SubformComponentModel) WorkMobile.getApplication().getCurrentForm().getComponentByID("1609")).isMobileUserEditable());
		TestApp.pick("Outcome", "Fixed");
		TestApp.command("Save");
		TestApp.waitForState(11);
		TestApp.waitFor("Showing 3 of 3");
		assertFalse(TestApp.screen(), TestApp.screen().contains("Fix boiler"));
		TestApp.command("Back");
		TestApp.waitForState(4);
		TestApp.waitFor("Inbox (3) Outbox (1)");
		assertEquals(R.drawable.inbox, inboxIcon());

		TestApp.tap("Synchronise");
		TestApp.settle();
		TestApp.waitFor("Inbox (3) Outbox (0) Drafts (0) Sent (1)");
		String job = InboxOpenTest.received("JobId=\"500\" JobStatusId=\"4\"");
		assertTrue(job, job.contains("UserFormId=\"105\""));
		assertTrue(job, job.contains("Caption=\"Customer\" FieldValue=\"Mill Lane Bakery\""));
		assertTrue(job, job.contains("Caption=\"Outcome\" FieldValue=\"Fixed\""));
		assertTrue(job, job.contains("Caption=\"Parts used\" FieldValue=\"1\""));
		String part = InboxOpenTest.received("ParentFormFieldId=\"1609\"");
		assertTrue(part, part.contains("Caption=\"Part number\" FieldValue=\"P-100\""));

		// the server offers the job again (a new revision): it stays in Sent and does not come back to the inbox
		TestApp.server.reofferJob(500);
		TestApp.tap("Synchronise");
		TestApp.settle();
		TestApp.waitForState(4);
		TestApp.waitFor("Inbox (3) Outbox (0) Drafts (0) Sent (1)");
	}

	/** The icon resource the main menu shows for the inbox. */
	private static int inboxIcon() {
		GridView grid = TestApp.views(GridView.class).get(0);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			View item = grid.getAdapter().getView(i, null, grid);
			if (((TextView) item.findViewById(R.id.mainMenuIconText)).getText().toString().startsWith("Inbox")) {
				return shadowOf(((ImageView) item.findViewById(R.id.mainMenuIconImage)).getDrawable()).getCreatedFromResId();
			}
		}
		throw new AssertionError("no inbox on " + TestApp.screen());
	}
}
