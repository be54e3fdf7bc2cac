package uk.co.dralaza.mobile.workmobile.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.ListView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import com.google.android.gms.drive.DriveActivity;

import uk.co.dralaza.mobile.AppTestRunner;
import uk.co.dralaza.mobile.TestApp;
import uk.co.dralaza.mobile.workmobile.android.WMGoogleDriveBackupActivity;
import uk.co.dralaza.mobile.workmobile.android.WMGoogleDriveRestoreActivity;

/**
 * Drive backup and restore, each started by intent, through the stand-in Drive: the backup zip is
 * saved on the Drive, a draft deleted afterwards, and the restore from the Drive brings it back
 * before the app exits.
 */
@RunWith(AppTestRunner.class)
public class DriveBackupRestoreTest {

	private static final String SERIAL = "SN-DRIVE-3";

	@Test
	public void backupToDriveThenRestoreFromIt() throws Exception {
		TestApp.start();
		TestApp.logOn("alice", "alice123");
		TestApp.tap("Forms");
		TestApp.waitFor("Equipment check");
		TestApp.tap("Equipment check");
		TestApp.waitForState(8);
		TestApp.waitFor("Serial number");
		TestApp.settle();
		TestApp.type(1, SERIAL);
		TestApp.command("Save as draft");
		TestApp.waitForState(7);
		TestApp.waitFor("<Back>");
		TestApp.settle();
		TestApp.command("Back");
		TestApp.waitForState(4);
		TestApp.waitFor("Drafts (1)");
		String database = RuntimeEnvironment.getApplication().getDatabasePath("recordstores.db").getPath();

		// backup, started by intent: the zip goes to the Drive's create-file screen, which saves it
		Activity backup = Robolectric.buildActivity(WMGoogleDriveBackupActivity.class).setup().get();
		// the zip is written off the main thread, which then starts the Drive screen
		ShadowActivity.IntentForResult create;
		long zipped = System.currentTimeMillis() + 30000;
		do {
			TestApp.idle();
			create = shadowOf(backup).getNextStartedActivityForResult();
		} while (create == null && System.currentTimeMillis() < zipped);
		assertNotNull("no Drive screen started", create);
		Activity drive = Robolectric.buildActivity(DriveActivity.class, create.intent).setup().get();
		assertEquals(Activity.RESULT_OK, shadowOf(drive).getResultCode());
		shadowOf(backup).receiveResult(create.intent, Activity.RESULT_OK, shadowOf(drive).getResultIntent());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		TestApp.waitForToast("Backup saved to Google Drive.");
		assertTrue(backup.isFinishing());

		// the draft deleted
		TestApp.tap("Drafts");
		TestApp.waitForState(19);
		TestApp.waitFor("Equipment check");
		TestApp.settle();
		TestApp.mark("Equipment check");
		TestApp.command("Delete");
		TestApp.answer("Delete the selected items?", "OK");
		TestApp.settle();
		TestApp.command("Back");
		TestApp.waitForState(4);
		TestApp.waitFor("Drafts (0)");
		assertTrue(!TestApp.databaseHolds(database, SERIAL));

		// restore, started by intent: the backup picked on the Drive, the restore confirmed; the app
		// says so and exits
		TestApp.stopExit(true);
		try {
			Activity restore = Robolectric.buildActivity(WMGoogleDriveRestoreActivity.class).setup().get();
			TestApp.idle();
			ShadowActivity.IntentForResult open = shadowOf(restore).getNextStartedActivityForResult();
			assertNotNull("no Drive screen started", open);
			drive = Robolectric.buildActivity(DriveActivity.class, open.intent).setup().get();
			AlertDialog files = ShadowAlertDialog.getLatestAlertDialog();
			ListView list = files.getListView();
			assertEquals(1, list.getAdapter().getCount());
			assertTrue(String.valueOf(list.getAdapter().getItem(0)).matches("WorkMobile_.*\\.zip"));
			shadowOf(files).clickOnItem(0);
			assertEquals(Activity.RESULT_OK, shadowOf(drive).getResultCode());
			shadowOf(restore).receiveResult(open.intent, Activity.RESULT_OK, shadowOf(drive).getResultIntent());
			TestApp.answer("Restoring replaces all the data", "OK");
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			TestApp.waitForToast("Restore complete. The app will now close.");
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			long end = System.currentTimeMillis() + 30000;
			while (TestApp.exitStatus == null) {
				assertTrue("the app did not exit", System.currentTimeMillis() < end);
				TestApp.idle();
			}
		} finally {
			TestApp.stopExit(false);
		}
		assertEquals(Integer.valueOf(0), TestApp.exitStatus);
		// what the app reads at its next start
		assertTrue("the draft is not back", TestApp.databaseHolds(database, SERIAL));
	}
}
