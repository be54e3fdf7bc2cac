package uk.co.dralaza.mobile.workmobile.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;

import uk.co.dralaza.mobile.AppTestRunner;
import uk.co.dralaza.mobile.TestApp;

/**
 * Site inspection's fields that follow others: repair notes hidden and a repair priority required
 * while no repair is needed, a total calculated from quantity and unit price, and the inspector
 * taken from the user's properties.
 */
@RunWith(AppTestRunner.class)
public class ExpressionFieldsTest {

	@Test
	public void calculatedHiddenAndRequiredFieldsFollowTheirInputs() throws Exception {
		TestApp.start();
		TestApp.logOn("alice", "alice123");
		TestApp.tap("Forms");
		TestApp.waitFor("Site inspection");
		TestApp.tap("Site inspection");
		TestApp.waitForState(8);
		TestApp.waitFor("<Next>");
		TestApp.command("Next");
		TestApp.waitFor("Site name");

		assertFalse(TestApp.screen().contains("Repair notes"));
		assertTrue(TestApp.screen().contains("Repair priority Region"));
		CheckBox repair = (CheckBox) TestApp.views(CheckBox.class).get(0);
		repair.performClick();
		TestApp.idle();
		assertTrue(TestApp.screen().contains("Repair notes"));
		assertTrue(TestApp.screen().contains("Repair priority\nrequired"));
		TestApp.type(0, "Pump house 3");
		TestApp.pick("Condition", "Good");
		TestApp.command("Next");
		TestApp.waitForToast("Repair priority must be filled in.");
		repair.performClick();
		TestApp.idle();
		assertFalse(TestApp.screen().contains("Repair notes"));
		TestApp.command("Next");
		TestApp.waitFor("Quantity");

		// Total = Quantity * Unit price
		TestApp.type(0, "4");
		TestApp.type(1, "2.5");
		assertEquals("10", total());
		TestApp.type(0, "6");
		assertEquals("15", total());
		// the user's first name, a property of the session
		assertEquals("Alice", ((EditText) TestApp.views(EditText.class).get(4)).getText().toString());
	}

	private static String total() {
		return ((EditText) TestApp.views(EditText.class).get(2)).getText().toString();
	}
}
