package uk.co.dralaza.mobile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;
import uk.co.dralaza.mobile.workmobile.WorkMobile;
import uk.co.dralaza.mobile.workmobile.android.MainActivity;

/**
 * The host's part of a test: the stand-in server on this machine (where Network_URL points), a device
 * id as every device has, and the app started as Android starts it. Each test class runs in a JVM of
 * its own, as the app runs in a process of its own.
 */
public final class TestApp {

	public static StandInServer server;
	public static ActivityController<MainActivity> activity;

	private TestApp() {
	}

	/** Starts the server and the app, and waits for the logon screen. */
	public static MainActivity start() throws Exception {
		if (server == null) {
			File out = new File("target/server-data/" + System.nanoTime());
			server = StandInServer.start(StandInServer.DEFAULT_PORT, out);
		}
		Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "test-device");
		network(true);
		activity = Robolectric.buildActivity(MainActivity.class).setup();
		waitForState(2);
		waitFor("<Log on>");
		return activity.get();
	}

	/** The device's networks, as a device reports them: Wi-Fi connected or not, mobile off. */
	public static void network(boolean wifiConnected) {
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = networkInfo(ConnectivityManager.TYPE_WIFI, "WIFI", wifiConnected);
		NetworkInfo mobile = networkInfo(ConnectivityManager.TYPE_MOBILE, "MOBILE", false);
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
		shadowOf(manager).setActiveNetworkInfo(wifiConnected ? wifi : null);
	}

	private static NetworkInfo networkInfo(int type, String name, boolean connected) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		ReflectionHelpers.setField(info, "mTypeName", name);
		return info;
	}

	/** Logs on from the logon screen, as a user does, and waits for the main menu. */
	public static void logOn(String user, String password) throws InterruptedException {
		type(0, user);
		type(1, password);
		command("Log on");
		waitForState(4);
	}

	/** Runs the main looper until the app's state machine reaches the state, for 30 seconds at most. */
	public static void waitForState(int state) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (WorkMobile.getApplication() == null || WorkMobile.getApplication().wmActionScreenManager.getCurrentState() != state) {
			assertTrue("state " + state + " not reached", System.currentTimeMillis() < end);
			idle();
		}
		idle();
	}

	/** Runs the main looper until the screen shows the text, for 30 seconds at most. */
	public static void waitFor(String text) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (!screen().contains(text)) {
			assertTrue("\"" + text + "\" not shown on " + screen(), System.currentTimeMillis() < end);
			idle();
		}
	}

	/** Lets the main looper run what the app's threads posted. */
	public static void idle() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(20);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The views shown, in layout order, that are of the class given. */
	public static <T extends View> List<T> views(Class<T> type) {
		List<T> found = new ArrayList<T>();
		collect(activity.get().getWindow().getDecorView(), type, found);
		return found;
	}

	private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (type.isInstance(view)) {
			found.add(type.cast(view));
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), type, found);
			}
		}
	}

	/** Types into the n-th text box shown. */
	public static void type(int n, String text) throws InterruptedException {
		views(EditText.class).get(n).setText(text);
		idle();
	}

	/** The commands of the screen, as the activity's options menu offers them. */
	public static Menu menu() {
		RoboMenu menu = new RoboMenu(activity.get());
		activity.get().onCreateOptionsMenu(menu);
		activity.get().onPrepareOptionsMenu(menu);
		return menu;
	}

	/** Picks the command of that caption from the options menu. */
	public static void command(String caption) throws InterruptedException {
		Menu menu = menu();
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (caption.equals(String.valueOf(item.getTitle()))) {
				activity.get().onOptionsItemSelected(item);
				idle();
				return;
			}
		}
		throw new AssertionError("no command " + caption + " in " + screen());
	}

	/** What a user sees: the title, the texts and controls shown, and the commands. */
	public static String screen() {
		StringBuilder text = new StringBuilder("[" + activity.get().getTitle() + "]");
		for (TextView view : views(TextView.class)) {
			String kind = view instanceof EditText ? "edit" : view instanceof CheckBox ? (((CheckBox) view).isChecked() ? "x" : " ")
					: view instanceof android.widget.Button ? "button" : null;
			if (view.getText().length() > 0 || kind != null) {
				text.append(kind == null ? " " + view.getText() : " [" + kind + ": " + view.getText() + "]");
			}
		}
		Menu menu = menu();
		for (int i = 0; i < menu.size(); i++) {
			text.append(" <" + menu.getItem(i).getTitle() + ">");
		}
		return text.toString();
	}

	/** Taps the item of a list or grid shown whose texts contain the caption. */
	public static void tap(String caption) throws InterruptedException {
		for (android.widget.AdapterView view : views(android.widget.AdapterView.class)) {
			android.widget.Adapter adapter = view.getAdapter();
			for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
				View item = adapter.getView(i, null, view);
				StringBuilder texts = new StringBuilder();
				List<TextView> found = new ArrayList<TextView>();
				collect(item, TextView.class, found);
				for (TextView text : found) {
					texts.append(text.getText()).append(' ');
				}
				if (texts.indexOf(caption) != -1) {
					view.performItemClick(item, i, adapter.getItemId(i));
					idle();
					return;
				}
			}
		}
		throw new AssertionError("no item " + caption + " in " + screen());
	}

	/** Waits for a prompt (an alert dialog) whose message contains the text, and presses its button of that caption. */
	public static void answer(String message, String button) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		android.app.AlertDialog dialog;
		while ((dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()) == null || !dialog.isShowing()
				|| !String.valueOf(shadowOf(dialog).getMessage()).contains(message)) {
			assertTrue("no prompt \"" + message + "\" on " + screen(), System.currentTimeMillis() < end);
			idle();
		}
		for (int which : new int[] { android.app.AlertDialog.BUTTON_POSITIVE, android.app.AlertDialog.BUTTON_NEGATIVE }) {
			android.widget.Button b = dialog.getButton(which);
			if (b != null && button.equals(String.valueOf(b.getText()))) {
				b.performClick();
				idle();
				return;
			}
		}
		throw new AssertionError("no button " + button + " on the prompt " + shadowOf(dialog).getMessage());
	}

	/** Waits until a toast (the app's information message) with the text has been shown. */
	public static void waitForToast(String text) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (!org.robolectric.shadows.ShadowToast.showedToast(text)) {
			assertTrue("no message \"" + text + "\" shown; last: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast(),
					System.currentTimeMillis() < end);
			idle();
		}
	}

	/** Runs the main looper until no busy dialogue has been shown for half a second, as a user waits, for 30 seconds at most. */
	public static void settle() throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		long quietSince = System.currentTimeMillis();
		while (System.currentTimeMillis() - quietSince < 500) {
			android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
			if (d instanceof android.app.ProgressDialog && d.isShowing()) {
				assertTrue("still busy: " + ((android.app.ProgressDialog) d).toString() + " on " + screen(), System.currentTimeMillis() < end);
				quietSince = System.currentTimeMillis();
			}
			idle();
		}
	}

	/** The status the app passed to System.exit while {@link #stopExit} was on, else null. */
	public static volatile Integer exitStatus;

	/**
	 * The host's stop on System.exit (on: an exit is recorded in {@link #exitStatus} and thrown back
	 * instead of ending the test's JVM; off: exits end the JVM again, as Surefire's own must).
	 */
	public static void stopExit(boolean on) {
		System.setSecurityManager(!on ? null : new SecurityManager() {
			@Override
			public void checkPermission(java.security.Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				exitStatus = status;
				throw new SecurityException("System.exit(" + status + ") stopped by the test");
			}
		});
	}

	/**
	 * The hours of auto sign-out the server set have passed: the JVM's clock can't be moved, so the
	 * sign-out moment the app computed is moved to now; the app's own poll (every 10 seconds) acts on it.
	 */
	public static void signOutTimeReached() {
		ReflectionHelpers.setStaticField(uk.co.dralaza.mobile.workmobile.AutoSignOut.class, "signOutTimeMs", System.currentTimeMillis());
	}

	/** Clicks the control shown (a button, or the clickable view holding a text) whose text starts with the caption. */
	public static void click(String caption) throws InterruptedException {
		for (TextView view : views(TextView.class)) {
			if (view.getText().toString().startsWith(caption)) {
				View target = view;
				while (!target.isClickable() && target.getParent() instanceof View) {
					target = (View) target.getParent();
				}
				target.performClick();
				idle();
				return;
			}
		}
		throw new AssertionError("no control " + caption + " in " + screen());
	}

	/** The form field shown under the caption: the group holding its caption and its controls. */
	public static ViewGroup field(String caption) {
		for (TextView view : views(TextView.class)) {
			String text = view.getText().toString();
			if (text.equals(caption) || text.startsWith(caption + "\n")) {
				return (ViewGroup) view.getParent();
			}
		}
		throw new AssertionError("no field " + caption + " in " + screen());
	}

	/** Picks an item of a dropdown field as a user does: taps the field, then the item in the list it opens. */
	public static void pick(String caption, String item) throws InterruptedException {
		List<android.widget.Spinner> spinners = new ArrayList<android.widget.Spinner>();
		collect(field(caption), android.widget.Spinner.class, spinners);
		((View) spinners.get(0).getParent()).performClick();
		idle();
		List<android.widget.ListView> lists = new ArrayList<android.widget.ListView>();
		collect(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.widget.ListView.class, lists);
		android.widget.ListView list = lists.get(0);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (item.equals(String.valueOf(list.getAdapter().getItem(i)))) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				// the spinner reports its new selection when it is next laid out
				for (int frame = 0; frame < 10; frame++) {
					shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
					idle();
				}
				return;
			}
		}
		throw new AssertionError("no item " + item + " in the list of " + caption);
	}

	/** The first view of the class shown inside the view given (itself included), or null. */
	public static <T extends View> T find(View in, Class<T> type) {
		List<T> found = new ArrayList<T>();
		collect(in, type, found);
		return found.isEmpty() ? null : found.get(0);
	}

	/** The record of the form the app saved last (not an autosave), as its store holds it; null if none. */
	public static uk.co.dralaza.mobile.workmobile.FormDetailsDataObject savedRecord(int formId) {
		uk.co.dralaza.mobile.workmobile.FormDetailsDataAccess records = WorkMobile.getApplication().getFormDetailsDataAccess();
		records.open();
		try {
			uk.co.dralaza.mobile.workmobile.FormDetailsDataObject found = null;
			for (java.util.Enumeration e = records.retrieve(); e.hasMoreElements();) {
				uk.co.dralaza.mobile.workmobile.FormDetailsDataObject record = (uk.co.dralaza.mobile.workmobile.FormDetailsDataObject) e.nextElement();
				if (record.getFormId() == formId && !record.isAutosave()) {
					found = record;
				}
			}
			return found;
		} finally {
			records.close();
		}
	}

	/** The texts shown in a view, a list row say, each followed by a space; check boxes left out. */
	public static String text(View view) {
		if (view instanceof CheckBox || view.getVisibility() != View.VISIBLE) {
			return "";
		}
		if (view instanceof TextView) {
			return ((TextView) view).getText() + " ";
		}
		StringBuilder sb = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				sb.append(text(((ViewGroup) view).getChildAt(i)));
			}
		}
		return sb.toString();
	}

	/** Ticks the box of the list row whose text ends with the caption, or else of the first row that holds it. */
	public static void mark(String caption) throws InterruptedException {
		for (int pass = 0; pass < 2; pass++) {
			for (android.widget.ListView list : views(android.widget.ListView.class)) {
				for (int i = 0; i < list.getChildCount(); i++) {
					View row = list.getChildAt(i);
					String text = text(row).trim();
					if (pass == 0 ? text.endsWith(caption) : text.contains(caption)) {
						find(row, CheckBox.class).setChecked(true);
						idle();
						return;
					}
				}
			}
		}
		throw new AssertionError("no row " + caption + " in " + screen());
	}

	/** Whether a record in the app's database file holds the text. */
	public static boolean databaseHolds(String database, String text) {
		android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openDatabase(database, null, android.database.sqlite.SQLiteDatabase.OPEN_READONLY);
		try (android.database.Cursor records = db.rawQuery("SELECT data FROM records", null)) {
			while (records.moveToNext()) {
				byte[] data = records.getBlob(0);
				if (data != null && new String(data, java.nio.charset.StandardCharsets.ISO_8859_1).contains(text)) {
					return true;
				}
			}
			return false;
		} finally {
			db.close();
		}
	}

	/** The records and notifications the stand-in server received (its UserFormAction elements), in order. */
	public static List<org.w3c.dom.Element> receivedRecords() throws Exception {
		List<org.w3c.dom.Element> found = new ArrayList<org.w3c.dom.Element>();
		File[] files = new File(server.getOutputDir(), "records").listFiles();
		java.util.Arrays.sort(files);
		for (File file : files) {
			org.w3c.dom.NodeList actions = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getElementsByTagName("UserFormAction");
			for (int i = 0; i < actions.getLength(); i++) {
				found.add((org.w3c.dom.Element) actions.item(i));
			}
		}
		return found;
	}

	/** The value a received record carries for the field. */
	public static String fieldValue(org.w3c.dom.Element record, String fieldId) {
		org.w3c.dom.NodeList fields = record.getElementsByTagName("UserFormFieldAction");
		for (int i = 0; i < fields.getLength(); i++) {
			org.w3c.dom.Element field = (org.w3c.dom.Element) fields.item(i);
			if (field.getAttribute("UserFormFieldId").equals(fieldId)) {
				return field.getAttribute("FieldValue");
			}
		}
		throw new AssertionError("no value for field " + fieldId);
	}
}
