package uk.co.dralaza.mobile.workmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

import uk.co.dralaza.mobile.AppTestRunner;
import uk.co.dralaza.mobile.TestApp;

/**
 * The app as its host starts it: splash, the logon screen, and a logon to the stand-in server whose
 * sync brings the forms of alice's group to the main menu.
 */
@RunWith(AppTestRunner.class)
public class StartTest {

	@Test
	public void startAndLogon() throws Exception {
		TestApp.start();
		String logon = TestApp.screen();
		for (String shown : new String[] { "Forms and jobs on the move", "Username", "Password", "Remember me [ : ]",
				"[button: Try it out]", "<Log on> <Exit> <Support> <Network test>" }) {
			assertTrue(logon, logon.contains(shown));
		}
		// forgot password is shown once something is typed, the trial button only while nothing is
		assertFalse(logon, logon.contains("Forgot password?"));
		TestApp.type(0, "alice");
		TestApp.waitFor("[button: Forgot password?]");
		assertFalse(TestApp.screen().contains("Try it out"));

		TestApp.type(1, "alice123");
		TestApp.command("Log on");
		TestApp.waitForState(4);
		assertEquals(Arrays.asList("Forms (5)", "Inbox (4)", "Outbox (0)", "Drafts (0)", "Sent (0)", "Synchronise", "Help",
				"Library", "Backup", "Restore", "Exit"), menuItems());

		TestApp.tap("Forms");
		TestApp.waitForState(7);
		for (String form : new String[] { "Site inspection", "Equipment check", "Media capture", "Background recording", "Job report" }) {
			TestApp.waitFor(form);
		}
	}

	/** The captions of the main menu's grid, those scrolled out of view included. */
	private static List<String> menuItems() {
		GridView grid = TestApp.views(GridView.class).get(0);
		Adapter adapter = grid.getAdapter();
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			items.add(text(adapter.getView(i, null, grid)));
		}
		return items;
	}

	private static String text(View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText().toString();
		}
		String text = "";
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			text += text(((ViewGroup) view).getChildAt(i));
		}
		return text;
	}
}
