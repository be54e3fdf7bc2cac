/*
 * Saves a draft holding SERIAL through the form screens, backs the app up to a zip under
 * Downloads, deletes the draft, then restores from that zip through the document picker. The order
 * matters: databaseHolds is true after the backup and false after the delete, so the final true
 * can only come from the restore. The restore is tried three times: picker cancelled, file picked
 * but the prompt cancelled, and file picked and confirmed. The main shadow, the backup file and
 * the picked URI are shared by all three.
 */
package uk.co.dralaza.mobile.workmobile.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import uk.co.dralaza.mobile.AppTestRunner;
import uk.co.dralaza.mobile.TestApp;

/**
 * Backup to a zip under Downloads, then restore from it through the document picker: a draft saved
 * before the backup and deleted after it is in the app's data again, and the app exits.
 */
@RunWith(AppTestRunner.class)
public class BackupRestoreTest {

	/**
	 * The text databaseHolds looks for in the database file; the draft counts as present only
	 * while this text is found.
	 */
	private static final String SERIAL = "SN-BACKUP-7";

	@Test
	public void backupThenRestoreBringsARecordBack() throws Exception {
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

		// backup: confirmed, written under Downloads, and the success message shows
		TestApp.tap("Backup");
		TestApp.answer("Back up all the data on this device", "Save");
		// Runs main-looper work queued up to two seconds ahead, so the backup's result can show as
		// a toast before it is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		TestApp.waitForToast("Backup complete.");
		File[] backups = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles();
		// Downloads must hold exactly this one file, so the test needs that folder empty
		// beforehand; the name is WorkMobile, eight digits and .zip.
		assertEquals(1, backups.length);
		File backup = backups[0];
		assertTrue(backup.getName(), backup.getName().matches("WorkMobile\\d{8}\\.zip"));
		String database = RuntimeEnvironment.getApplication().getDatabasePath("recordstores.db").getPath();
		ZipFile zip = new ZipFile(backup);
		// The entry is looked up by the database's absolute path, so this passes only if the zip
		// stores the database under that full path.
		ZipEntry databaseEntry = zip.getEntry(database);
		zip.close();
		assertTrue("no database in the backup", databaseEntry != null);
		assertTrue(TestApp.databaseHolds(database, SERIAL));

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

		// restore: the picker left, then the restore not confirmed: nothing is restored
		ShadowActivity main = shadowOf(TestApp.activity.get());
		// The URI the picker hands back; before each accepted pick the content resolver is told to
		// serve the backup's bytes for it, each time from a fresh stream, since a stream reads
		// through once.
		Uri picked = Uri.parse("content://com.android.providers.downloads.documents/document/" + backup.getName());
		TestApp.tap("Restore");
		ShadowActivity.IntentForResult picker = main.getNextStartedActivityForResult();
		// The started intent wraps the open-document request in EXTRA_INTENT, and that inner
		// request carries the action and the zip MIME type.
		Intent open = picker.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
		assertEquals("application/zip", open.getType());
		// A cancelled pick with no data: the app must show no restore prompt for it.
		main.receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
		TestApp.idle();
		TestApp.tap("Restore");
		picker = main.getNextStartedActivityForResult();
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(picked, new FileInputStream(backup));
		main.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
		TestApp.answer("Restoring replaces all the data", "Cancel");
		TestApp.settle();
		assertTrue(!TestApp.databaseHolds(database, SERIAL));

		// restore: the zip picked, the restore confirmed; one prompt for each pick so far (a picker
		// left behind no listener); the app says so and then exits
		TestApp.stopExit(true);
		try {
			TestApp.tap("Restore");
			picker = main.getNextStartedActivityForResult();
			shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(picked, new FileInputStream(backup));
			main.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
			TestApp.answer("Restoring replaces all the data", "OK");
			// Two prompts: one for the pick cancelled at the prompt and one for this pick. Had the
			// cancelled picker left its listener behind, this pick would have shown a third.
			assertEquals("restores asked for", 2, ShadowAlertDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog
					&& String.valueOf(shadowOf((AlertDialog) d).getMessage()).contains("Restoring replaces")).count());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			TestApp.waitForToast("Restore complete. The app will now close.");
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
			// Waits up to 30 seconds of wall-clock time, running queued work each turn, until the
			// app's exit status is set.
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
