package uk.co.dralaza.mobile.workmobile.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TimePicker;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import uk.co.dralaza.mobile.AppTestRunner;
import uk.co.dralaza.mobile.TestApp;
import uk.co.dralaza.mobile.collections.Hashtable;
import uk.co.dralaza.mobile.workmobile.WorkMobile;
import uk.co.dralaza.mobile.workmobile.ui.android.components.SegmentedControl;

/**
 * Each kind of field takes a value through its own control and the form keeps it, as the record
 * will store it: choices, dates and times on Site inspection; memory, time stamp, image and
 * formatted text on Equipment check; multi-select, rich text, segment, title and an unknown type on
 * Media capture.
 */
@RunWith(AppTestRunner.class)
public class FieldValuesTest {

	@Test
	public void everyKindOfFieldKeepsTheValueEntered() throws Exception {
		TestApp.start();
		TestApp.logOn("alice", "alice123");
		TestApp.tap("Forms");
		open("Site inspection");
		TestApp.command("Next");
		TestApp.waitFor("Site name");
		// display-only header and label
		assertTrue(TestApp.screen().contains("Site inspection One inspection per site visit."));

		// the text box keeps no more than its maximum of 50 characters
		TestApp.type(0, "Pump house 3 on the north bank of the river, by the weir");
		TestApp.type(1, "Line one\nLine two");
		find(TestApp.field("Visit date"), DatePicker.class).updateDate(2025, 5, 14);
		// Times are held to their limits (08:00 to 18:00), and the picker shows the time kept.
		TimePicker arrival = setTime("Arrival time", 19, 30);
		assertEquals(18, arrival.getHour());
		assertEquals(0, arrival.getMinute());
		assertEquals("18:00", data().get("1006"));
		setTime("Arrival time", 7, 15);
		assertEquals(8, arrival.getHour());
		assertEquals("08:00", data().get("1006"));
		TestApp.pick("Condition", "Fair");
		find(TestApp.field("Weather"), RadioGroup.class).getChildAt(1).performClick();
		find(TestApp.field("Needs repair"), CheckBox.class).performClick();
		TestApp.pick("Region", "South");
		// the sites offered are those of the region picked
		TestApp.pick("Site", "Reservoir");
		Hashtable data = data();
		assertEquals("Pump house 3 on the north bank of the river, by th", data.get("1003"));
		assertEquals("Line one\nLine two", data.get("1004"));
		assertEquals("2025-06-14", data.get("1005"));
		assertEquals("Fair", data.get("1007"));
		assertEquals("Wet", data.get("1008"));
		assertEquals("true", data.get("1009"));
		assertEquals("South", data.get("1012"));
		assertEquals("Reservoir", data.get("1013"));

		TestApp.pick("Repair priority", "High");
		TestApp.command("Next");
		TestApp.waitFor("Quantity");
		// Numbers: a whole-number field and a two-decimal one tell the user of a wrong format.
		TestApp.type(0, "2.5");
		TestApp.waitForToast("Quantity: whole numbers only, no decimal point.");
		TestApp.type(1, "12.345");
		TestApp.waitForToast("Unit price: no more than two decimal places.");
		TestApp.type(0, "12");
		TestApp.type(1, "12.34");
		assertEquals("12", data().get("1018"));
		assertEquals("12.34", data().get("1019"));
		discard();
		// the closed form's dropdowns no longer follow the activity's resume
		assertTrue(resumeListeners().isEmpty());

		open("Equipment check");
		// a memory field, a formatted text reading the serial number, an image, a time stamp
		TestApp.type(0, "Ann Archer");
		TestApp.type(1, "SN-42");
		WebView page = find(TestApp.activity.get().getWindow().getDecorView(), WebView.class);
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Serial number entered: SN-42"));
		// the page's script reads and sets fields through its form object
		Object script = shadowOf(page).getJavascriptInterface("form");
		assertEquals("SN-42", call(script, "getVal", "1213"));
		assertEquals(Boolean.TRUE, call(script, "setVal", "1213", "SN-43"));
		TestApp.idle();
		assertEquals("SN-43", ((EditText) TestApp.views(EditText.class).get(1)).getText().toString());
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Serial number entered: SN-43"));
		ImageView image = null;
		for (ImageView view : TestApp.views(ImageView.class)) {
			if (!(view instanceof ImageButton)) {
				image = view;
			}
		}
		assertNotNull("the image is shown", image.getDrawable());
		find(TestApp.field("Checked at"), ImageButton.class).performClick();
		TestApp.answer("Capture it now?", "Yes");
		assertTrue(TestApp.screen().contains("Checked at Captured: "));
		assertTrue(data().get("1207").toString().length() > 0);
		TestApp.command("Save");
		open("Equipment check");
		// the memory field remembers the last value saved
		assertEquals("Ann Archer", ((EditText) TestApp.views(EditText.class).get(0)).getText().toString());
		assertEquals("", ((EditText) TestApp.views(EditText.class).get(1)).getText().toString());
		discard();

		open("Media capture");
		TestApp.waitForToast("This form has fields that this version of WorkMobile does not support.");
		String screen = TestApp.screen();
		assertTrue("title", screen.contains("Media capture Video"));
		assertTrue("placeholder", screen.contains("Thermal image (not supported on this device)"));
		find(TestApp.field("Hazards"), Spinner.class).performClick();
		android.widget.ListView items = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.widget.ListView.class);
		items.performItemClick(null, 1, 1);
		items.performItemClick(null, 3, 3);
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		TestApp.idle();
		assertTrue(TestApp.screen().contains("Hazards Dust, Electrical"));
		find(TestApp.field("Report"), EditText.class).setText("All clear");
		TestApp.idle();
		// a touch on the right half of the segments picks the second
		touch(find(TestApp.field("Result"), SegmentedControl.class), 0.75f);
		data = data();
		assertEquals("Dust\r\nElectrical", data.get("1304"));
		assertEquals("<p>All clear</p>", data.get("1305").toString().trim());
		assertEquals("Fail", data.get("1306"));
		discard();
		assertTrue(resumeListeners().isEmpty());
	}

	/** Opens a form from the forms list. */
	private static void open(String form) throws InterruptedException {
		TestApp.waitForState(7);
		TestApp.waitFor("<Back>");
		TestApp.tap(form);
		TestApp.waitForState(8);
		TestApp.waitFor("<Cancel>");
	}

	private static void discard() throws InterruptedException {
		TestApp.command("Cancel");
		TestApp.answer("Discard the changes to this form?", "Discard");
	}

	/** The main activity's listeners for its resume. */
	private static java.util.Vector<?> resumeListeners() {
		return org.robolectric.util.ReflectionHelpers.getField(TestApp.activity.get(), "resumeListeners");
	}

	/** The values of the form on screen, as its record stores them. */
	private static Hashtable data() {
		return WorkMobile.getApplication().getCurrentForm().getData();
	}

	/** Turns a time field's picker; the field takes the time once the picker rests. */
	private static TimePicker setTime(String caption, int hour, int minute) throws InterruptedException {
		TimePicker picker = find(TestApp.field(caption), TimePicker.class);
		picker.setHour(hour);
		picker.setMinute(minute);
		Thread.sleep(600);
		TestApp.idle();
		return picker;
	}

	private static void touch(View view, float across) throws InterruptedException {
		long now = SystemClock.uptimeMillis();
		float x = view.getWidth() * across;
		float y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		TestApp.idle();
	}

	/** Calls the form object a page's script is given, as the web view's script engine does. */
	private static Object call(Object script, String name, String... args) throws Exception {
		Class<?>[] types = new Class<?>[args.length];
		java.util.Arrays.fill(types, String.class);
		Method method = script.getClass().getMethod(name, types);
		method.setAccessible(true);
		return method.invoke(script, (Object[]) args);
	}

	private static <T extends View> T find(View view, Class<T> type) {
		List<T> found = new ArrayList<T>();
		collect(view, type, found);
		assertFalse("no " + type.getSimpleName(), found.isEmpty());
		return found.get(0);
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
