package uk.co.dralaza.mobile.workmobile.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Timer;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.util.ReflectionHelpers;
import org.w3c.dom.Element;

import uk.co.dralaza.mobile.AppTestRunner;
import uk.co.dralaza.mobile.TestApp;
import uk.co.dralaza.mobile.workmobile.NonSyncNotifier;

/**
 * A job status notification made while the device has no network stays queued in its record store,
 * and is delivered after a restart. The restart is played as far as one JVM allows: what the
 * process held goes (the notifier's queue and its timer, as a new process starts without them),
 * the database stays, and the next sync sends what the new notifier reads back from it.
 */
@RunWith(AppTestRunner.class)
public class StatusNotificationTest {

	@Test
	public void notificationDeliveredAfterRestart() throws Exception {
		TestApp.start();
		TestApp.logOn("alice", "alice123");

		// opening a job with no network: the "job opened" notification (8) waits in the queue
		TestApp.network(false);
		TestApp.tap("Inbox");
		TestApp.waitFor("Showing 4 of 4");
		TestApp.tap("Fix boiler at Mill Lane");
		TestApp.waitForState(18);
		TestApp.command("Next");
		TestApp.waitForState(12);
		TestApp.waitFor("Mill Lane Bakery");
		TestApp.command("Cancel");
		TestApp.answer("Discard the changes to this form?", "Discard");
		TestApp.waitForState(11);
		TestApp.command("Back");
		TestApp.waitForState(4);
		assertTrue(NonSyncNotifier.getInstance().getQueueSize() > 0);
		assertEquals(0, TestApp.receivedRecords().size());

		// the restart: the process's notifier is gone, the record store stays
		((Timer) ReflectionHelpers.getField(NonSyncNotifier.getInstance(), "timer")).cancel();
		NonSyncNotifier.instance = null;

		TestApp.network(true);
		TestApp.tap("Synchronise");
		TestApp.waitForToast("Synchronised.");
		List<Element> sent = TestApp.receivedRecords();
		assertTrue("no notification sent", sent.size() > 0);
		Element opened = sent.get(0);
		assertEquals("500", opened.getAttribute("JobId"));
		assertEquals("8", opened.getAttribute("JobStatusId"));
		assertEquals(0, opened.getElementsByTagName("UserFormFieldAction").getLength());
		assertEquals(0, NonSyncNotifier.getInstance().getQueueSize());
	}
}
