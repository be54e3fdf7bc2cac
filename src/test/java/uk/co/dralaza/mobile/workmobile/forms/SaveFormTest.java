package uk.co.dralaza.mobile.workmobile.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TimePicker;

import java.util.Enumeration;

import org.junit.Test;
import org.junit.runner.RunWith;

import uk.co.dralaza.mobile.AppTestRunner;
import uk.co.dralaza.mobile.TestApp;
import uk.co.dralaza.mobile.collections.Hashtable;
import uk.co.dralaza.mobile.workmobile.FormDetailsDataObject;
import uk.co.dralaza.mobile.workmobile.UserFormRecord;
import uk.co.dralaza.mobile.workmobile.WorkMobile;

/**
 * Save checks the page: an empty required field, a number over its maximum and a time before its
 * minimum are each refused with their message and the user stays on the form; a valid form goes to
 * the outbox, named by its formfilename text box, and the user is back on the forms list.
 */
@RunWith(AppTestRunner.class)
public class SaveFormTest {

	@Test
	public void saveIsRefusedUntilThePageIsValidThenGoesToTheOutbox() throws Exception {
		TestApp.start();
		TestApp.logOn("alice", "alice123");
		TestApp.tap("Forms");
		TestApp.waitFor("Site inspection");
		TestApp.tap("Site inspection");
		TestApp.waitForState(8);
		TestApp.waitFor("<Next>");
		TestApp.command("Next");
		TestApp.waitFor("Site name");

		TestApp.command("Save");
		TestApp.waitForToast("Site name must be filled in.");
		TestApp.type(0, "Pump house 3");
		TestApp.pick("Condition", "Good");
		TestApp.command("Next");
		TestApp.waitFor("Quantity");

		TestApp.type(0, "150");
		TestApp.command("Save");
		TestApp.waitForToast("Quantity must be between 0 and 100.");
		TestApp.type(0, "3");
		// Finish time has a minimum and no maximum, so an earlier time is kept until the page is checked.
		setTime(10, 0);
		TestApp.command("Save");
		TestApp.waitForToast("Finish time must be between 12:00 and 23:59.");
		assertEquals(8, WorkMobile.getApplication().wmActionScreenManager.getCurrentState());
		assertTrue(WorkMobile.getApplication().getOutboxFolder().isEmpty());

		setTime(13, 15);
		((EditText) TestApp.views(EditText.class).get(3)).setText("Pump house 3 visit");
		TestApp.idle();
		TestApp.command("Save");
		TestApp.waitForState(7);
		TestApp.waitFor("<Back>");
		FormDetailsDataObject record = (FormDetailsDataObject) WorkMobile.getApplication().getOutboxFolder().records().nextElement();
		assertEquals(UserFormRecord.RECORD_STATUS_OUTBOX, record.getRecordStatus());
		assertEquals("Pump house 3 visit", record.getExtraNameField());
		Hashtable values = record.getComponentValuesLookup();
		assertEquals("Pump house 3", values.get("1003"));
		assertEquals("3", values.get("1018"));
		assertEquals("13:15", values.get("1027"));
		// the paging autosave is gone with the save
		for (Enumeration e = WorkMobile.getApplication().getDraftsFolder().records(); e.hasMoreElements();) {
			assertFalse(((UserFormRecord) e.nextElement()).isAutosave());
		}
		TestApp.command("Back");
		TestApp.waitFor("Outbox (1)");
	}

	private static void setTime(int hour, int minute) throws InterruptedException {
		TimePicker picker = TestApp.views(TimePicker.class).get(0);
		picker.setHour(hour);
		picker.setMinute(minute);
		Thread.sleep(600);
		TestApp.idle();
	}
}
