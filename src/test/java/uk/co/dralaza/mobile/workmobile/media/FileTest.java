/*
 * Drives the app under Robolectric to attach a document to a form field and to open an attachment
 * the server sent. The test first writes a small text file and a file of 501 KB into the public
 * Documents folder. It then logs on, opens a form and walks the file dialogue folder by folder
 * with choose. The test hands each dialogue's result back to the main activity itself with
 * receiveResult. It finally checks the zip saved with the record, and the file behind the viewer
 * intent, against the server's data.
 */
package uk.co.dralaza.mobile.workmobile.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageButton;
import android.widget.ListView;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;
import uk.co.dralaza.mobile.AppTestRunner;
import uk.co.dralaza.mobile.TestApp;
import uk.co.dralaza.mobile.ui.MediaData;
import uk.co.dralaza.mobile.workmobile.WorkMobile;
import uk.co.dralaza.mobile.workmobile.android.FileDialogueActivity;

@RunWith(AppTestRunner.class)
public class FileTest {

	@Test
	public void attachFileAndViewAttachment() throws Exception {
		File documents = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
		documents.mkdirs();
		Files.write(new File(documents, "report.txt").toPath(), "pump readings".getBytes());
		// 501 * 1024 is 513,024 bytes, just over the 500 KB the dialogue accepts, so choosing this
		// file must be refused.
		Files.write(new File(documents, "scan.pdf").toPath(), new byte[501 * 1024]);
		TestApp.start();
		TestApp.logOn("alice", "alice123");
		TestApp.tap("Forms");
		TestApp.waitFor("Media capture");
		TestApp.tap("Media capture");
		TestApp.waitForState(8);
		TestApp.waitFor("File");
		ShadowActivity main = shadowOf(TestApp.activity.get());

		// the file dialogue: from the top folder down to the documents; a file over 500 KB is refused
		TestApp.find(TestApp.field("File"), ImageButton.class).performClick();
		ShadowActivity.IntentForResult started = main.getNextStartedActivityForResult();
		FileDialogueActivity dialogue = Robolectric.buildActivity(FileDialogueActivity.class, started.intent).setup().get();
		// The leading slash is dropped before splitting so that no empty first name appears;
		// "/a/b" gives ["a", "b"], one tap per folder from the top down.
		String[] folders = documents.getAbsolutePath().substring(1).split("/");
		for (String folder : folders) {
			choose(dialogue, folder);
		}
		choose(dialogue, "scan.pdf");
		assertEquals("File Size Too Large To Upload", ShadowToast.getTextOfLatestToast());
		// A refused file leaves the dialogue open, so another file can still be chosen in it.
		assertFalse(dialogue.isFinishing());
		choose(dialogue, "report.txt");
		assertTrue(dialogue.isFinishing());
		// a file gone before it is zipped is not attached
		File report = new File(documents, "report.txt");
		// The file is deleted after the dialogue has finished but before its result reaches the
		// app, so the app is handed a path that no longer exists when it zips.
		assertTrue(report.delete());
		// The dialogue's result code and intent are delivered to the main activity as the system
		// would deliver them.
		main.receiveResult(started.intent, shadowOf(dialogue).getResultCode(), shadowOf(dialogue).getResultIntent());
		TestApp.waitForToast("The attached file could not be opened.");
		assertFalse(TestApp.screen().contains("report.txt.zip"));
		Files.write(report.toPath(), "pump readings".getBytes());
		Thread.sleep(1100);
		TestApp.find(TestApp.field("File"), ImageButton.class).performClick();
		started = main.getNextStartedActivityForResult();
		dialogue = Robolectric.buildActivity(FileDialogueActivity.class, started.intent).setup().get();
		for (String folder : folders) {
			choose(dialogue, folder);
		}
		choose(dialogue, "report.txt");

		// the file chosen is zipped and attached
		main.receiveResult(started.intent, shadowOf(dialogue).getResultCode(), shadowOf(dialogue).getResultIntent());
		TestApp.waitFor("report.txt.zip");
		TestApp.command("Save");
		TestApp.waitForState(7);
		// The saved record's component "1303" holds a media id, which the media manager resolves
		// to the folder and name of the stored attachment.
		MediaData attached = WorkMobile.getApplication().getMediaManager().getData((String) TestApp.savedRecord(102).getComponentValuesLookup().get("1303"));
		ZipInputStream zip = new ZipInputStream(new FileInputStream(new File(attached.getAttachmentFolderName(), attached.getAttachmentFileName())));
		try {
			// The first zip entry carries the chosen file's own name and bytes, which shows the
			// chosen file was compressed into the attachment.
			assertEquals("report.txt", zip.getNextEntry().getName());
			assertEquals("pump readings", new String(zip.readAllBytes()));
		} finally {
			zip.close();
		}

		// a server attachment opens in a viewer through the app's FileProvider
		TestApp.waitFor("Equipment check");
		TestApp.tap("Equipment check");
		TestApp.waitForState(8);
		TestApp.waitFor("Safety sheet");
		// The queue of started activities is drained so that the next getNextStartedActivity
		// returns the intent from this tap, not one started earlier.
		while (main.getNextStartedActivity() != null) {
			// the activities started before
		}
		TestApp.find(TestApp.field("Safety sheet"), ImageButton.class).performClick();
		Intent view = main.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		// The read grant is what lets the receiving viewer open the content URI.
		assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		// the viewer reads the file the server sent (the provider's "files" root is the app's files folder)
		File shown = new File(RuntimeEnvironment.getApplication().getFilesDir(), view.getData().getPath().substring("/files/".length()));
		assertArrayEquals(Files.readAllBytes(new File(StandInServer.defaultDataDir(), "media/safety-sheet.pdf").toPath()), Files.readAllBytes(shown.toPath()));
	}

	/** Taps the entry of that name in the file dialogue, as a user does, and waits the moment it takes. */
	private static void choose(FileDialogueActivity dialogue, String name) {
		ListView list = dialogue.getListView();
		int i = 0;
		// Scans entries until the name matches, with no bound check: a name that is not listed
		// runs past the last item.
		while (!((File) list.getAdapter().getItem(i)).getName().equals(name)) {
			i++;
		}
		// getView builds the row so that performItemClick gets a real row view, as a tap supplies;
		// the position is also passed as the id.
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		// Advances the main looper's clock by 500 ms, which runs delayed tasks in that window, so
		// that the folder opening, the toast or the finish has happened before the next check.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}
}
