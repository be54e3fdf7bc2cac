package uk.co.dralaza.mobile.workmobile.subforms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.w3c.dom.Element;

import uk.co.dralaza.mobile.AppTestRunner;
import uk.co.dralaza.mobile.TestApp;
import uk.co.dralaza.mobile.workmobile.ui.android.FancyImageButton;

/**
 * Classic subform (Defects of form 100, records of form 110): the button opens a blank record, the
 * list adds, opens, discards and deletes records, Done returns to the parent, whose count of the
 * records follows; the parent sent carries its records, each linked to it and to the subform field.
 */
@RunWith(AppTestRunner.class)
public class ClassicSubformTest {

	@Test
	public void addOpenDeleteFinishAndSend() throws Exception {
		// a device tells a spinner's listener of its selection when it lays out, not at each setSelection
		TestApp.start();
		TestApp.logOn("alice", "alice123");
		TestApp.tap("Forms");
		TestApp.waitFor("Site inspection");
		TestApp.tap("Site inspection");
		TestApp.waitForState(8);
		TestApp.waitFor("<Next>");
		TestApp.command("Next");
		TestApp.waitFor("Site name");
		TestApp.type(0, "North yard");
		TestApp.pick("Condition", "Good");
		act("Next");
		TestApp.waitFor("Unit price");
		act("Next");
		TestApp.waitFor("Defect count");
		assertEquals("0", text("Defect count"));

		// no record yet: the button autosaves the parent and opens a blank record
		openSubforms();
		TestApp.waitForState(21);
		TestApp.waitFor("<Done>");
		TestApp.type(0, "Cracked wall");
		TestApp.pick("Severity", "Major");
		act("Done");
		waitForList("Cracked wall - Major");

		act("Add");
		TestApp.waitForState(21);
		TestApp.waitFor("<Done>");
		TestApp.type(0, "Loose rail");
		act("Done");
		waitForList("Loose rail - Minor");

		// a new record cancelled is not kept
		act("Add");
		TestApp.waitForState(21);
		TestApp.waitFor("<Done>");
		TestApp.type(0, "Scratch");
		act("Cancel");
		TestApp.answer("Discard the changes", "Discard");
		waitForList("Showing 2 of 2");
		assertTrue(TestApp.screen(), !TestApp.screen().contains("Scratch"));

		// an existing record opens with its values, and is saved over
		TestApp.tap("Cracked wall");
		TestApp.waitForState(22);
		TestApp.waitFor("<Done>");
		assertEquals("Cracked wall", TestApp.views(EditText.class).get(0).getText().toString());
		assertTrue(TestApp.screen(), TestApp.screen().contains("Severity Major"));
		TestApp.type(0, "Cracked wall east");
		act("Done");
		waitForList("Cracked wall east - Major");

		mark("Loose rail");
		act("Delete");
		TestApp.answer("Delete the selected items?", "OK");
		waitForList("Showing 1 of 1");
		assertTrue(TestApp.screen(), !TestApp.screen().contains("Loose rail"));

		act("Done");
		TestApp.waitForState(8);
		TestApp.waitFor("Defect count");
		assertEquals("1", text("Defect count"));

		// the parent sent: its subform record goes with it, linked to it and to the subform field
		act("Save");
		TestApp.waitForState(7);
		TestApp.waitFor("Media capture");
		TestApp.command("Back");
		TestApp.waitForState(4);
		TestApp.waitFor("Outbox (1)");
		TestApp.tap("Synchronise");
		TestApp.waitForToast("Synchronised.");
		List<Element> actions = TestApp.receivedRecords();
		assertEquals(2, actions.size());
		Element defect = actions.get(0);
		Element parent = actions.get(1);
		assertEquals("110", defect.getAttribute("UserFormId"));
		assertEquals("Cracked wall east", TestApp.fieldValue(defect, "1101"));
		assertEquals("Major", TestApp.fieldValue(defect, "1102"));
		assertEquals("100", parent.getAttribute("UserFormId"));
		assertEquals("0", parent.getAttribute("ParentFormActionId"));
		assertEquals("North yard", TestApp.fieldValue(parent, "1003"));
		assertEquals("1", TestApp.fieldValue(parent, "1040"));
		assertEquals(parent.getAttribute("UserFormActionId"), defect.getAttribute("ParentFormActionId"));
		assertEquals("1023", defect.getAttribute("ParentFormFieldId"));
	}

	/** The text shown in the edit box of the field of that caption. */
	private static String text(String caption) {
		List<EditText> boxes = new ArrayList<EditText>();
		collect(TestApp.field(caption), EditText.class, boxes);
		return boxes.get(0).getText().toString();
	}

	/** When the last tap on a subform button was made. */
	private static long buttonTapped;

	/**
	 * Picks a command as a user does: once the screen is no longer busy, and after a pause. The app
	 * ignores commands for a second and a half after a tap on a subform button (by a timer), and page
	 * moves and subform buttons for two seconds of the main thread's clock after a page is shown.
	 */
	private static void act(String caption) throws InterruptedException {
		pause();
		TestApp.command(caption);
	}

	private static void pause() throws InterruptedException {
		TestApp.settle();
		while (System.currentTimeMillis() < buttonTapped + 1600) {
			Thread.sleep(50);
			TestApp.idle();
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		TestApp.idle();
	}

	/** Taps the subform button of the page. */
	private static void openSubforms() throws InterruptedException {
		pause();
		TestApp.views(FancyImageButton.class).get(0).performClick();
		buttonTapped = System.currentTimeMillis();
		TestApp.idle();
	}

	/** Waits for the subform list (state 20) showing the text. */
	private static void waitForList(String text) throws InterruptedException {
		TestApp.waitForState(20);
		TestApp.waitFor("Showing");
		TestApp.waitFor(text);
	}

	/** Ticks the check box of the list row whose texts hold the caption. */
	private static void mark(String caption) throws InterruptedException {
		for (AdapterView<?> view : TestApp.views(AdapterView.class)) {
			Adapter adapter = view.getAdapter();
			for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
				View row = adapter.getView(i, null, view);
				List<android.widget.TextView> texts = new ArrayList<android.widget.TextView>();
				collect(row, android.widget.TextView.class, texts);
				for (android.widget.TextView t : texts) {
					if (!(t instanceof CheckBox) && t.getText().toString().contains(caption)) {
						List<CheckBox> boxes = new ArrayList<CheckBox>();
						collect(row, CheckBox.class, boxes);
						boxes.get(0).setChecked(true);
						TestApp.idle();
						return;
					}
				}
			}
		}
		throw new AssertionError("no row " + caption + " in " + TestApp.screen());
	}

	private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
		if (type.isInstance(view)) {
			found.add(type.cast(view));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), type, found);
			}
		}
	}
}
