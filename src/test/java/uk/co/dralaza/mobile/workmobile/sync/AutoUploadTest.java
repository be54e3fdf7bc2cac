package uk.co.dralaza.mobile.workmobile.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Enumeration;
import java.util.List;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.w3c.dom.Element;

import uk.co.dralaza.mobile.AppTestRunner;
import uk.co.dralaza.mobile.TestApp;
import uk.co.dralaza.mobile.workmobile.FormDetailsDataAccess;
import uk.co.dralaza.mobile.workmobile.FormDetailsDataObject;
import uk.co.dralaza.mobile.workmobile.WorkMobile;

/**
 * Auto-upload: bob's logon form (104) is flagged for it and is sent at Save; with no sent folder
 * the record then leaves the device.
 */
@RunWith(AppTestRunner.class)
public class AutoUploadTest {

	@Test
	public void autoUploadFormIsSentAtSave() throws Exception {
		TestApp.start();
		TestApp.type(0, "bob");
		TestApp.type(1, "bob123");
		TestApp.command("Log on");
		TestApp.waitForState(8);
		TestApp.waitFor("Vehicle registration");
		TestApp.type(0, "AB12CDE");
		TestApp.command("Save");
		TestApp.waitForState(4);
		TestApp.waitFor("Outbox (0)");
		List<Element> records = TestApp.receivedRecords();
		assertEquals(1, records.size());
		assertEquals("104", records.get(0).getAttribute("UserFormId"));
		assertEquals("AB12CDE", TestApp.fieldValue(records.get(0), "1502"));
		// no sent folder for bob: the record sent leaves the device
		assertFalse(TestApp.screen(), TestApp.screen().contains("Sent"));
		FormDetailsDataAccess stored = WorkMobile.getApplication().getFormDetailsDataAccess();
		stored.open();
		try {
			for (Enumeration e = stored.retrieve(); e.hasMoreElements();) {
				assertFalse(((FormDetailsDataObject) e.nextElement()).getFormId() == 104);
			}
		} finally {
			stored.close();
		}
	}
}
