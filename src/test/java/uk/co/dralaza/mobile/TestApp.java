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
}
