package uk.co.dralaza.mobile.workmobile;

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
 * Remember me: the next logon screen (here after bob's auto sign-out) holds the user name and
 * password of the last logon while the box was ticked, and nothing once it is left unticked.
 */
@RunWith(AppTestRunner.class)
public class RememberMeTest {

	@Test
	public void nextLogonScreenIsFilledIn() throws Exception {
		TestApp.start();
		TestApp.views(CheckBox.class).get(0).performClick();
		AutoSignOutTest.logOnBob();
		signOut();
		assertEquals("bob", text(0));
		assertEquals("bob123", text(1));
		assertTrue(TestApp.views(CheckBox.class).get(0).isChecked());

		TestApp.views(CheckBox.class).get(0).performClick();
		AutoSignOutTest.logOnBob();
		signOut();
		assertEquals("", text(0));
		assertEquals("", text(1));
		assertFalse(TestApp.views(CheckBox.class).get(0).isChecked());
	}

	static void signOut() throws Exception {
		TestApp.signOutTimeReached();
		TestApp.answer("You were logged off", "OK");
		TestApp.waitForState(2);
		TestApp.waitFor("<Log on>");
	}

	private static String text(int n) {
		return TestApp.views(EditText.class).get(n).getText().toString();
	}
}
