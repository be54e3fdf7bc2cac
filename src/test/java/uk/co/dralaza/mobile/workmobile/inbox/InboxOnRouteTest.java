/*
 * Grants location permissions and enables the GPS provider before the app starts. It then opens
 * the inbox and checks that the job second in sequence is refused with a toast and that the state
 * stays at 11. A simulated fix is fed in before On route is pressed, and the server's record for
 * job 502 is read. Finally the test checks that the refusal still holds while the first job is on
 * route, and that Next then opens the job's form.
 */
package uk.co.dralaza.mobile.workmobile.inbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import uk.co.dralaza.mobile.AppTestRunner;
import uk.co.dralaza.mobile.TestApp;
import uk.co.dralaza.mobile.workmobile.WorkMobile;

/**
 * Jobs in a sequence open lowest first; "On route" tells the server (status 9) with the
 * location, and only then offers Next.
 */
@RunWith(AppTestRunner.class)
public class InboxOnRouteTest {

	/**
	 * This exact toast text is matched by both refusals below.
	 */
	private static final String REFUSED = "This job cannot be opened now: its order or status does not allow it.";

	@Test
	public void outOfSequenceRefusedAndOnRouteNotified() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager gps = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		TestApp.start();
		TestApp.logOn("alice", "alice123");
		TestApp.tap("Inbox (4)");
		TestApp.waitForState(11);
		TestApp.waitFor("Showing 4 of 4");

		// stop B (Job Sequence 2) while stop A (1) is still to do
		TestApp.tap("Route stop B");
		TestApp.waitForToast(REFUSED);
		TestApp.idle();
		assertEquals(11, WorkMobile.getApplication().wmActionScreenManager.getCurrentState());

		TestApp.tap("Route stop A");
		TestApp.waitForState(18);
		// Before On route the job screen offers no Next, and its commands end with On route.
		assertTrue(TestApp.screen(), TestApp.screen().endsWith("<Reject> <Cancel> <On route>"));
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(51.5);
		fix.setLongitude(-0.125);
		fix.setAccuracy(8);
		fix.setTime(System.currentTimeMillis());
		// The fix is simulated before On route, so that latitude 51.5, longitude -0.125 and
		// accuracy 8 appear in the server's record, with the accuracy sent as Radius 8.0.
		shadowOf(gps).simulateLocation(fix);
		TestApp.idle();
		TestApp.command("On route");
		TestApp.waitFor("<Next> <Cancel> <Reject>");
		String onRoute = InboxOpenTest.received("JobId=\"502\" JobStatusId=\"9\"");
		assertTrue(onRoute, onRoute.contains("Latitude=\"51.5\" LocationStatus=\"4\" Longitude=\"-0.125\" Radius=\"8.0\""));

		// while stop A is on route, stop B stays refused
		TestApp.command("Cancel");
		TestApp.waitForState(11);
		// Toasts are cleared so that the earlier refusal cannot satisfy the wait below.
		ShadowToast.reset();
		TestApp.tap("Route stop B");
		TestApp.waitForToast(REFUSED);

		TestApp.tap("Route stop A");
		TestApp.waitForState(18);
		TestApp.command("Next");
		TestApp.waitForState(12);
		TestApp.waitFor("Customer [edit: North Depot]");
	}
}
