package uk.co.dralaza.mobile.workmobile.inbox;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import uk.co.dralaza.mobile.AppTestRunner;
import uk.co.dralaza.mobile.TestApp;

/** A job rejected from its form, with a reason, goes to the server as rejected and leaves the device. */
@RunWith(AppTestRunner.class)
public class InboxRejectTest {

	@Test
	public void rejectedJobWithItsReason() throws Exception {
		TestApp.start();
		TestApp.logOn("alice", "alice123");
		TestApp.tap("Inbox (4)");
		TestApp.waitForState(11);
		TestApp.waitFor("Showing 4 of 4");
		TestApp.tap("Replace pump seal");
		TestApp.waitForState(18);
		TestApp.command("Next");
		TestApp.waitForState(12);
		TestApp.waitFor("Riverside Dairy");

		TestApp.command("Reject");
		TestApp.answer("Reject this job?", "OK");
		TestApp.waitForState(14);
		TestApp.waitFor("A rejected job goes back to the office");
		TestApp.type(0, "Pump already replaced");
		TestApp.command("Reject");
		TestApp.waitForState(11);
		TestApp.waitFor("Showing 3 of 3");
		assertFalse(TestApp.screen(), TestApp.screen().contains("Replace pump seal"));
		TestApp.command("Back");
		TestApp.waitForState(4);
		TestApp.waitFor("Inbox (3) Outbox (1)");

		TestApp.tap("Synchronise");
		TestApp.settle();
		// the server has it as rejected, with the reason and no field values; the device keeps no copy
		TestApp.waitFor("Inbox (3) Outbox (0) Drafts (0) Sent (0)");
		String job = InboxOpenTest.received("JobId=\"501\" JobStatusId=\"5\"");
		assertTrue(job, job.contains("Narrative=\"Pump already replaced\""));
		assertTrue(job, job.contains("UserFormId=\"0\""));
		assertFalse(job, job.contains("UserFormFieldAction"));
	}
}
