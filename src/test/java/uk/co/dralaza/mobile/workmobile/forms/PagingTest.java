package uk.co.dralaza.mobile.workmobile.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Enumeration;

import org.junit.Test;
import org.junit.runner.RunWith;

import uk.co.dralaza.mobile.AppTestRunner;
import uk.co.dralaza.mobile.TestApp;
import uk.co.dralaza.mobile.workmobile.UserFormRecord;
import uk.co.dralaza.mobile.workmobile.WorkMobile;

/**
 * Next checks the page and keeps the record in an autosave before moving on; Previous goes back
 * to the page left; the form explorer jumps to a page.
 */
@RunWith(AppTestRunner.class)
public class PagingTest {

	@Test
	public void nextIsRefusedOnAnIncompletePageThenPagesAndAutosaves() throws Exception {
		TestApp.start();
		TestApp.logOn("alice", "alice123");
		TestApp.tap("Forms");
		TestApp.waitFor("Site inspection");
		TestApp.tap("Site inspection");
		TestApp.waitForState(8);
		TestApp.waitFor("<Next>");
		TestApp.command("Next");
		TestApp.waitFor("<Previous>");

		TestApp.command("Next");
		TestApp.waitForToast("Site name must be filled in.");
		// the user stays on the page and can complete it
		TestApp.type(0, "Pump house 3");
		TestApp.pick("Condition", "Poor");
		TestApp.command("Next");
		TestApp.waitFor("Quantity");
		assertEquals("Poor", autosaveOf("1003", "Pump house 3").getComponentValuesLookup().get("1007"));

		TestApp.command("Previous");
		TestApp.waitFor("Site name");
		assertEquals("Pump house 3", ((EditText) TestApp.views(EditText.class).get(0)).getText().toString());

		TestApp.command("Form explorer");
		TestApp.waitFor("Readings");
		View button = null;
		for (TextView text : TestApp.views(TextView.class)) {
			if (text.getText().toString().equals("Measurements")) {
				button = text;
			}
		}
		while (!button.hasOnClickListeners()) {
			button = (View) button.getParent();
		}
		button.performClick();
		TestApp.waitFor("Quantity");
		assertTrue(TestApp.screen().contains("Unit price"));
	}

	/** The autosaved record in drafts holding the value, once the background save has stored it. */
	private static UserFormRecord autosaveOf(String field, String value) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			for (Enumeration e = WorkMobile.getApplication().getDraftsFolder().records(); e.hasMoreElements();) {
				UserFormRecord record = (UserFormRecord) e.nextElement();
				if (record.isAutosave() && record.getRecordStatus() == UserFormRecord.RECORD_STATUS_AUTOSAVE
						&& value.equals(record.getComponentValuesLookup().get(field))) {
					return record;
				}
			}
			TestApp.idle();
		}
		throw new AssertionError("no autosave");
	}
}
