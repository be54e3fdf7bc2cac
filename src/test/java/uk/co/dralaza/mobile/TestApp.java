package uk.co.dralaza.mobile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import java.io.File;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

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
		activity = Robolectric.buildActivity(MainActivity.class).setup();
		waitForState(2);
		return activity.get();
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

	/** Lets the main looper run what the app's threads posted. */
	public static void idle() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(20);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
