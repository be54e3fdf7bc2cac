package uk.co.dralaza.mobile.workmobile;

import static org.junit.Assert.assertEquals;

import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;

import uk.co.dralaza.mobile.AppTestRunner;
import uk.co.dralaza.mobile.TestApp;

/** The trial button with both fields empty logs on with the trial account of the text table. */
@RunWith(AppTestRunner.class)
public class TrialLogonTest {

	@Test
	public void trialButtonLogsOnAsTrial() throws Exception {
		TestApp.start();
		for (Button button : TestApp.views(Button.class)) {
			if (button.getText().toString().equals("Try it out")) {
				button.performClick();
			}
		}
		TestApp.waitForState(4);
		TestApp.waitFor("Forms (2)");
		assertEquals("trial", WorkMobile.getApplication().getMobileUsername());
		TestApp.tap("Forms");
		TestApp.waitForState(7);
		TestApp.waitFor("Site inspection");
		TestApp.waitFor("Equipment check");
	}
}
