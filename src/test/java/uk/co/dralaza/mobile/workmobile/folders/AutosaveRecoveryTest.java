package uk.co.dralaza.mobile.workmobile.folders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import java.util.Enumeration;

import org.junit.Test;
import org.junit.runner.RunWith;

import uk.co.dralaza.mobile.AppTestRunner;
import uk.co.dralaza.mobile.TestApp;
import uk.co.dralaza.mobile.workmobile.FormDetailsDataAccess;
import uk.co.dralaza.mobile.workmobile.UserFormRecord;
import uk.co.dralaza.mobile.workmobile.WorkMobile;

/**
 * Autosave recovery. Paging a form autosaves it (status 5) in the record store; the app is then
 * left with the form open. A device would end the process and start the app afresh: one JVM
 * cannot, so the next start is the app's own start (WorkMobile.start, as
 * ApplicationWrapper.oneOffInit calls it: splash, options and data accesses read again from the
 * store, logon screen) in the same process; the logon's sync rebuilds the folders from the
 * store. At that logon, state 23 (prepareAutoSavedForm) offers and reopens the autosaved record:
 * saved, it goes to the outbox and the main menu follows; cancelled, every autosave is discarded.
 */
@RunWith(AppTestRunner.class)
public class AutosaveRecoveryTest {

	@Test
	public void nextLogonReopensTheAutosave() throws Exception {
		// a spinner reports its selection once laid out, as on a device (Robolectric's default
		// reports every setSelection at once, which a page's dropdown peer answers by clearing the
		// value just loaded into it)
		TestApp.start();
		logOn();
		TestApp.waitForState(4);
		fillAndPage("Depot");
		assertEquals("100/5/Depot ", store());

		restartAndLogOn();
		TestApp.command("Next");
		TestApp.waitFor("Site name");
		TestApp.settle();
		assertEquals("Depot", TestApp.views(EditText.class).get(0).getText().toString());
		TestApp.command("Save");
		TestApp.waitForState(4);
		TestApp.waitFor("Outbox (1) Drafts (0)");
		TestApp.settle();
		assertEquals("100/2/Depot ", store());

		fillAndPage("Yard");
		restartAndLogOn();
		TestApp.command("Cancel");
		TestApp.answer("Discard the changes to this form?", "Discard");
		TestApp.waitForState(4);
		TestApp.waitFor("Outbox (1) Drafts (0)");
		TestApp.settle();
		assertEquals("100/2/Depot ", store());
	}

	private static void logOn() throws Exception {
		TestApp.type(0, "alice");
		TestApp.type(1, "alice123");
		TestApp.command("Log on");
	}

	/** Opens a Site inspection, fills its first page and pages on, which autosaves it. */
	private static void fillAndPage(String site) throws Exception {
		TestApp.tap("Forms");
		TestApp.waitForState(7);
		TestApp.waitFor("Site inspection");
		TestApp.tap("Site inspection");
		TestApp.waitForState(8);
		TestApp.waitFor("Measurements");
		TestApp.settle();
		TestApp.command("Next");
		TestApp.waitFor("Site name");
		TestApp.settle();
		TestApp.type(0, site);
		TestApp.pick("Condition", "Good");
		TestApp.command("Next");
		TestApp.waitFor("Quantity");
		TestApp.settle();
		long end = System.currentTimeMillis() + 30000;
		while (!store().contains("/5/" + site)) {
			assertTrue("no autosave of " + site + ": " + store(), System.currentTimeMillis() < end);
			TestApp.idle();
		}
	}

	/** The app's start again, with the form still open; the logon offers the autosave. */
	private static void restartAndLogOn() throws Exception {
		WorkMobile.getApplication().start();
		TestApp.waitForState(2);
		TestApp.waitFor("<Log on>");
		TestApp.settle();
		logOn();
		TestApp.waitForToast("Unsaved work from your last session was found and will be opened again.");
		TestApp.waitForState(8);
		TestApp.waitFor("Measurements");
		TestApp.settle();
	}

	/** The top-level records of the record store: form id/status/site name of each. */
	private static String store() {
		StringBuilder sb = new StringBuilder();
		FormDetailsDataAccess store = new FormDetailsDataAccess() {
		};
		store.open();
		for (Enumeration e = store.retrieve(); e.hasMoreElements();) {
			UserFormRecord r = (UserFormRecord) e.nextElement();
			if (!r.isSubform()) {
				sb.append(r.getFormId()).append('/').append(r.getRecordStatus()).append('/').append(r.getComponentValuesLookup().get("1003")).append(' ');
			}
		}
		store.close();
		return sb.toString();
	}
}
