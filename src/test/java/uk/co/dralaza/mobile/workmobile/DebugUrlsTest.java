package uk.co.dralaza.mobile.workmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;
import android.view.View;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;
import uk.co.dralaza.mobile.AppTestRunner;
import uk.co.dralaza.mobile.TestApp;
import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.ui.SplashScreen;
import uk.co.dralaza.mobile.workmobile.android.MainActivity;

/**
 * Debug mode: three taps on the splash, then Support and back: the logon screen shows the gateway,
 * media download and media upload addresses, and the logon uses the ones typed there.
 */
@RunWith(AppTestRunner.class)
public class DebugUrlsTest {

	@Test
	public void logonScreenTakesTheUrls() throws Exception {
		// Each run gets a fresh output directory named from System.nanoTime, so data stored by
		// earlier runs is not picked up.
		TestApp.server = StandInServer.start(StandInServer.DEFAULT_PORT, new File("target/server-data/" + System.nanoTime()));
		Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "test-device");
		TestApp.network(true);
		// the user taps the splash while it shows (3.5 seconds), before the activity is resumed
		TestApp.activity = Robolectric.buildActivity(MainActivity.class).create();
		SplashScreen shown = (SplashScreen) Application.getDisplayManager().getScreen();
		View splash = (View) shown.getPeer();
		for (int i = 0; i < 3; i++) {
			splash.performClick();
		}
		TestApp.activity.start().postCreate(null).resume().visible();
		TestApp.waitForState(2);
		TestApp.waitFor("<Log on>");
		// Before Support is visited the address fields are absent; the screen text is the failure
		// message.
		assertTrue(TestApp.screen(), !TestApp.screen().contains("Gateway URL:"));

		TestApp.command("Support");
		TestApp.waitForState(16);
		TestApp.command("Back");
		TestApp.waitForState(2);
		TestApp.waitFor("Gateway URL: [edit: http://localhost:8080/wsgateway/gateway.asmx] Media Download: [edit: http://localhost:8080/mediadownload.aspx]"
				+ " Media Upload: [edit: http://localhost:8080/mediaupload.aspx]");

		TestApp.type(0, "alice");
		TestApp.type(1, "alice123");
		// Field 2 holds the gateway address; pointing it at port 9 makes the logon fail and shows
		// the no-network message.
		TestApp.type(2, "http://localhost:9/wsgateway/gateway.asmx");
		TestApp.command("Log on");
		TestApp.answer("No network connection. Check the connection and try again.", "OK");
		TestApp.type(2, "http://127.0.0.1:8080/wsgateway/gateway.asmx");
		TestApp.command("Log on");
		TestApp.waitForState(4);
		assertEquals("http://127.0.0.1:8080/wsgateway/gateway.asmx", WorkMobile.getApplication().getGatewayURL());
	}
}
