/*
 * Fills the Equipment check form from a barcode scan and a location fix, then stamps a job's
 * record with a fix taken while its form is open. The scanner and location activities are built
 * from the intents the app starts, fed a synthesized camera frame or simulated GPS fixes, and
 * their results are forwarded back to the main activity. frame draws a Code 128 label into a YUV
 * preview frame, fix builds a GPS Location, pick runs an options-menu command, and job reads a job
 * back from the app's store.
 */
package uk.co.dralaza.mobile.workmobile.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;

import java.util.Arrays;
import java.util.Enumeration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import uk.co.dralaza.mobile.AppTestRunner;
import uk.co.dralaza.mobile.TestApp;
import uk.co.dralaza.mobile.components.LocationModel;
import uk.co.dralaza.mobile.location.LocationInformation;
import uk.co.dralaza.mobile.workmobile.JobDataAccess;
import uk.co.dralaza.mobile.workmobile.JobDataObject;
import uk.co.dralaza.mobile.workmobile.WorkMobile;
import uk.co.dralaza.mobile.workmobile.android.barcode.BarcodeScannerActivity;
import uk.co.dralaza.mobile.workmobile.ui.location.android.LocationActivity;

@RunWith(AppTestRunner.class)
public class BarcodeLocationTest {

	@Test
	public void scanBarcodeTakeLocationAndStampJob() throws Exception {
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO,
				Manifest.permission.GET_ACCOUNTS, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_NETWORK_STATE,
				Manifest.permission.INTERNET, Manifest.permission.WAKE_LOCK);
		LocationManager gps = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// GPS is enabled before the app starts, so the simulated fixes come from an enabled
		// provider.
		shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		TestApp.start();
		TestApp.logOn("alice", "alice123");
		TestApp.tap("Forms");
		TestApp.waitFor("Equipment check");
		TestApp.tap("Equipment check");
		TestApp.waitForState(8);
		TestApp.waitFor("Asset tag");
		ShadowActivity main = shadowOf(TestApp.activity.get());

		// the scanner decodes the camera's picture of a Code 128 label
		TestApp.find(TestApp.field("Asset tag"), ImageButton.class).performClick();
		ShadowActivity.IntentForResult started = main.getNextStartedActivityForResult();
		BarcodeScannerActivity scanner = Robolectric.buildActivity(BarcodeScannerActivity.class, started.intent).setup().get();
		// The scanner's private camera field, read by reflection, gives the preview size, so the
		// synthesized frame has the dimensions the scanner decodes.
		Camera camera = ReflectionHelpers.getField(scanner, "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		shadowOf(camera).invokePreviewCallback(frame("EQ-4711", size.width, size.height));
		// Decoding may finish after the callback returns, so the test idles for up to 10 seconds
		// until the scanner finishes, then forwards its result code and intent as Android would.
		long end = System.currentTimeMillis() + 10000;
		while (!scanner.isFinishing() && System.currentTimeMillis() < end) {
			TestApp.idle();
		}
		main.receiveResult(started.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
		TestApp.waitFor("Barcode: EQ-4711");

		// the location screen keeps the most accurate of the fixes
		TestApp.find(TestApp.field("Location"), ImageButton.class).performClick();
		started = main.getNextStartedActivityForResult();
		LocationActivity locating = Robolectric.buildActivity(LocationActivity.class, started.intent).setup().get();
		TestApp.idle();
		// Accuracies of 25, 5 and 40 m arrive in that order; the 5 m fix is the smallest, so it
		// stays shown although a worse 40 m fix comes after it.
		shadowOf(gps).simulateLocation(fix(51.5, -0.12, 25));
		shadowOf(gps).simulateLocation(fix(51.51, -0.13, 5));
		shadowOf(gps).simulateLocation(fix(52.0, -1.0, 40));
		TestApp.idle();
		String shown = texts(locating.getWindow().getDecorView());
		assertTrue(shown, shown.contains("Latitude 51.51000 Longitude -0.13000 Accuracy 5.0 m"));
		pick(locating, "OK");
		main.receiveResult(started.intent, shadowOf(locating).getResultCode(), shadowOf(locating).getResultIntent());
		// The form shows longitude before latitude.
		TestApp.waitFor("-0.13000, 51.51000, Acc.=5.0 m");

		TestApp.command("Save");
		TestApp.waitForState(7);
		uk.co.dralaza.mobile.collections.Hashtable values = TestApp.savedRecord(101).getComponentValuesLookup();
		assertEquals("EQ-4711", values.get("1202"));
		// The location is stored as a serialized string under its component key and is read back
		// with LocationModel.
		LocationInformation kept = LocationModel.deserializeLocation((String) values.get("1206"));
		assertEquals(51.51, kept.getLatitude(), 1e-9);
		assertEquals(-0.13, kept.getLongitude(), 1e-9);
		assertEquals(5.0, kept.getAccuracy(), 1e-9);

		// a location-aware form (the job's) stamps its record with the fix taken while it was open
		TestApp.waitFor("<Back>");
		TestApp.command("Back");
		TestApp.waitForState(4);
		TestApp.tap("Inbox (4)");
		TestApp.waitForState(11);
		TestApp.waitFor("Fix boiler at Mill Lane");
		TestApp.tap("Fix boiler at Mill Lane");
		TestApp.waitForState(18);
		TestApp.command("Next");
		TestApp.waitForState(12);
		TestApp.waitFor("Mill Lane Bakery");
		// The fix arrives while the job's form is open and before Save, so the job's record is
		// stamped with it.
		shadowOf(gps).simulateLocation(fix(53.48, -2.24, 12));
		TestApp.pick("Outcome", "Fixed");
		TestApp.command("Save");
		TestApp.waitForState(11);
		LocationInformation stamp = job(500).getLocation();
		assertEquals(53.48, stamp.getLatitude(), 1e-9);
		assertEquals(-2.24, stamp.getLongitude(), 1e-9);
	}

	/** The job's record as the app's store holds it. */
	private static JobDataObject job(int jobId) {
		// Opens the store, scans the jobs for the id and closes the store in finally, whether a
		// job is found or not; with no match it returns null.
		JobDataAccess jobs = WorkMobile.getApplication().getJobDataAccess();
		jobs.open();
		try {
			for (Enumeration e = jobs.retrieve(); e.hasMoreElements();) {
				JobDataObject job = (JobDataObject) e.nextElement();
				if (job.getJobId() == jobId) {
					return job;
				}
			}
			return null;
		} finally {
			jobs.close();
		}
	}

	/** A GPS fix. */
	private static Location fix(double latitude, double longitude, float accuracy) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(accuracy);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	/** A camera preview frame (YUV 4:2:0) showing the barcode: black bars on white, no colour. */
	private static byte[] frame(String text, int width, int height) throws Exception {
		// The bars take three quarters of the width and half the height and are centred: for a 640
		// by 480 preview they measure 480 by 240 and start at x 80, y 120.
		BitMatrix bars = new Code128Writer().encode(text, BarcodeFormat.CODE_128, width * 3 / 4, height / 2);
		// A 4:2:0 frame is the width by height luma plane plus half as much chroma. Filling it
		// with 128 leaves the chroma neutral, and the loop then writes only luma: 0 for a bar, 255
		// for the white around it.
		byte[] frame = new byte[width * height * 3 / 2];
		Arrays.fill(frame, (byte) 128);
		int left = (width - bars.getWidth()) / 2;
		int top = (height - bars.getHeight()) / 2;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int bx = x - left;
				int by = y - top;
				boolean black = bx >= 0 && by >= 0 && bx < bars.getWidth() && by < bars.getHeight() && bars.get(bx, by);
				frame[y * width + x] = (byte) (black ? 0 : 255);
			}
		}
		return frame;
	}

	/** Picks a command from an activity's options menu. */
	private static void pick(Activity activity, String caption) throws InterruptedException {
		// The menu is built and prepared as Android does before showing it, then the item whose
		// title matches is dispatched; if no title matches, the test fails.
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (caption.equals(String.valueOf(menu.getItem(i).getTitle()))) {
				activity.onOptionsItemSelected(menu.getItem(i));
				TestApp.idle();
				return;
			}
		}
		throw new AssertionError("no command " + caption);
	}

	/**
	 * Collects the text of every TextView in the tree, depth first and separated by spaces,
	 * whatever its visibility.
	 */
	private static String texts(View view) {
		StringBuilder text = new StringBuilder();
		if (view instanceof TextView) {
			text.append(((TextView) view).getText()).append(' ');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				text.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return text.toString();
	}
}
