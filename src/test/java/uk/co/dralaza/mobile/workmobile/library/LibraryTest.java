package uk.co.dralaza.mobile.workmobile.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

import uk.co.dralaza.mobile.AppTestRunner;
import uk.co.dralaza.mobile.TestApp;
import uk.co.dralaza.mobile.workmobile.android.R;
import uk.co.dralaza.mobile.workmobile.ui.android.DocumentSearchResultsScreen;
import uk.co.dralaza.mobile.workmobile.ui.android.LibraryScreen;

/**
 * Library: the documents the server delivered at logon are listed by library, searched by keyword
 * and name, and opened in the platform viewer through the app's FileProvider; on a form, the
 * documents tied to that form are listed first.
 */
@RunWith(AppTestRunner.class)
public class LibraryTest {

	@Test
	public void listedSearchedAndOpened() throws Exception {
		TestApp.start();
		TestApp.logOn("alice", "alice123");
		shadowOf(TestApp.activity.get()).clearNextStartedActivities();
		TestApp.waitFor("Library");
		TestApp.tap("Library");
		Activity library = started(LibraryScreen.class);
		assertEquals(" [Library] [] [Manuals] [WorkMobile] []", texts(library));
		click(library, "Manuals");
		assertTrue(texts(library), texts(library).contains("[Manuals] [Pump manual.pdf] [Safety rules.txt]"));
		click(library, "Safety rules.txt");
		viewed("library/safety-rules.txt", "Safety_rules.txt");

		// search by keyword: one document found, opened from the results
		search(library, "maintenance");
		Activity results = started(DocumentSearchResultsScreen.class);
		assertEquals(" [Search Results] [Pump manual.pdf] [pump manual maintenance] [WorkMobile] []", texts(results));
		click(results, "Pump manual.pdf");
		assertEquals("application/pdf", viewed("library/pump-manual.pdf", "Pump_manual.pdf").getType());
		results.finish();

		// search by name
		search(library, "rules");
		results = started(DocumentSearchResultsScreen.class);
		assertTrue(texts(results), texts(results).contains("[Safety rules.txt]") && !texts(results).contains("Pump"));
		results.finish();

		// two words found in one document, two spaces between them: the document is listed once, and alone
		search(library, "pump  manual");
		results = started(DocumentSearchResultsScreen.class);
		assertEquals(" [Search Results] [Pump manual.pdf] [pump manual maintenance] [WorkMobile] []", texts(results));
		results.finish();

		search(library, "boiler");
		TestApp.waitForToast("Your search returned no results");
		assertNull(shadowOf(TestApp.activity.get()).getNextStartedActivity());
		library.finish();

		// on a form: the documents tied to the form come first
		TestApp.tap("Forms");
		TestApp.waitFor("Site inspection");
		TestApp.tap("Site inspection");
		TestApp.waitForState(8);
		TestApp.waitFor("<Library>");
		TestApp.command("Library");
		library = started(LibraryScreen.class);
		assertEquals(" [Library] [] [Pump manual.pdf] [Safety rules.txt] [Manuals] [WorkMobile] []", texts(library));
		click(library, "Pump manual.pdf");
		viewed("library/pump-manual.pdf", "Pump_manual.pdf");
	}

	/** The activity of that class the app started last, started as Android starts it. */
	private static <T extends Activity> T started(Class<T> type) throws InterruptedException {
		TestApp.idle();
		Intent intent = shadowOf(TestApp.activity.get()).getNextStartedActivity();
		assertNotNull("no activity started", intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		TestApp.idle();
		return activity;
	}

	private static void search(Activity library, String words) throws InterruptedException {
		((EditText) library.findViewById(R.id.search_input)).setText(words);
		library.findViewById(R.id.search_button).performClick();
		TestApp.idle();
	}

	/**
	 * The viewer the app started: it was given, through the app's FileProvider (its "files" root:
	 * no external storage is mounted), the document the server holds.
	 */
	private static Intent viewed(String serverFile, String name) throws Exception {
		Intent view = shadowOf(TestApp.activity.get()).getNextStartedActivity();
		assertNotNull("no viewer started", view);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("content://uk.co.dralaza.mobile.workmobile.android/files/.WmLibs/" + name, view.getData().toString());
		File document = new File(RuntimeEnvironment.getApplication().getFilesDir(), ".WmLibs/" + name);
		assertArrayEquals(Files.readAllBytes(new File(StandInServer.defaultDataDir(), serverFile).toPath()), Files.readAllBytes(document.toPath()));
		return view;
	}

	private static String texts(Activity activity) {
		return texts(activity.getWindow().getDecorView());
	}

	private static void click(Activity activity, String caption) throws InterruptedException {
		List<TextView> views = new ArrayList<TextView>();
		collect(activity.getWindow().getDecorView(), TextView.class, views);
		for (TextView v : views) {
			if (v.getText().toString().equals(caption)) {
				v.performClick();
				TestApp.idle();
				return;
			}
		}
		throw new AssertionError("no " + caption + " in " + texts(activity.getWindow().getDecorView()));
	}

	private static String texts(View root) {
		List<TextView> views = new ArrayList<TextView>();
		collect(root, TextView.class, views);
		StringBuilder s = new StringBuilder();
		for (TextView v : views) {
			s.append(" [").append(v.getText()).append(']');
		}
		return s.toString();
	}

	private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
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
