/*
 * Records audio and video on the Media capture form by answering the app's platform intents by
 * hand: the sound recorder twice, with a playback in between; the camera; then a gallery pick that
 * replaces the camera clip. Recordings is registered as the recorder's content provider, and
 * record sets the file that its query reports. Saving and synchronising follow, and then the sent
 * record is opened so its playback URI can be checked against the file the saved record keeps.
 * file turns the app's FileProvider URIs back into files so their contents can be read.
 */
package uk.co.dralaza.mobile.workmobile.media;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.ImageButton;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

import uk.co.dralaza.mobile.AppTestRunner;
import uk.co.dralaza.mobile.TestApp;
import uk.co.dralaza.mobile.ui.MediaData;
import uk.co.dralaza.mobile.workmobile.WorkMobile;
import uk.co.dralaza.mobile.workmobile.android.R;

@RunWith(AppTestRunner.class)
public class AudioVideoTest {

	/** The sound recorder's store of its recordings: where the file of a recording is (its sound is served by content URI). */
	public static class Recordings extends ContentProvider {
		/**
		 * Set by record before each recorder result is handed to the app; query reads it, so no
		 * query may come before the first record call.
		 */
		static File recording;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Answers every query, whatever its URI, projection or selection, with one row whose
			// DATA column holds the current recording's path.
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.MediaColumns.DATA });
			cursor.addRow(new Object[] { recording.getAbsolutePath() });
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			// Every URI is reported as AMR audio.
			return "audio/amr";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void recordAudioAndVideo() throws Exception {
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		Robolectric.setupContentProvider(Recordings.class, "media");
		TestApp.start();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO,
				Manifest.permission.GET_ACCOUNTS, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_NETWORK_STATE,
				Manifest.permission.INTERNET, Manifest.permission.WAKE_LOCK);
		TestApp.logOn("alice", "alice123");
		TestApp.tap("Forms");
		TestApp.waitFor("Media capture");
		TestApp.tap("Media capture");
		TestApp.waitForState(8);
		TestApp.waitFor("Voice note");
		ShadowActivity main = shadowOf(TestApp.activity.get());

		// audio: the platform recorder records, the recording is kept, and the user's own memos stay
		File memo = new File(new File(android.os.Environment.getExternalStorageDirectory(), "Sounds"), "memo.amr");
		// A user's own memo in the external Sounds folder. It is written before recording, so the
		// check after the first result shows the app left it unchanged.
		memo.getParentFile().mkdirs();
		Files.write(memo.toPath(), "old memo!!".getBytes());
		ImageButton voice = TestApp.find(TestApp.field("Voice note"), ImageButton.class);
		voice.performClick();
		ShadowActivity.IntentForResult started = main.getNextStartedActivityForResult();
		assertEquals(MediaStore.Audio.Media.RECORD_SOUND_ACTION, started.intent.getAction());
		main.receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(record("first take")));
		TestApp.idle();
		assertEquals("old memo!!", text(memo));
		// played back, then recorded again (taps a moment apart: the app ignores taps within a second of a launch)
		Thread.sleep(1100);
		voice.performClick();
		TestApp.answer("Listen or re-record?", "Listen");
		Intent play = main.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals("audio/*", play.getType());
		// file maps the FileProvider URI back to the app's own copy; reading first take from it
		// shows the recording was copied into the app's files.
		assertEquals("first take", text(file(play.getData())));
		Thread.sleep(1100);
		voice.performClick();
		TestApp.answer("Listen or re-record?", "Re-record");
		started = main.getNextStartedActivityForResult();
		main.receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(record("second take")));
		TestApp.idle();

		// video: the platform camera records into the file the app names, within the duration limit
		ViewGroup video = TestApp.field("Video");
		video.findViewById(R.id.button_camera).performClick();
		started = main.getNextStartedActivityForResult();
		// The capture request caps the clip at 60 seconds, the same limit the gallery request
		// carries.
		assertEquals(60, started.intent.getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 0));
		// The app names the output file; the test plays the camera by writing the clip into the
		// file behind that URI and then returning the URI as the result.
		Uri output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Files.write(file(output).toPath(), "camera video".getBytes());
		main.receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(output));
		TestApp.idle();
		Thread.sleep(1100);
		video.findViewById(R.id.button_camera).performClick();
		TestApp.answer("View video or re-capture?", "View");
		play = main.getNextStartedActivity();
		assertEquals("video/*", play.getType());
		assertEquals("camera video", text(file(play.getData())));
		// replaced by one from the gallery
		video.findViewById(R.id.button_gallery).performClick();
		TestApp.answer("View video or re-select?", "Re-Select");
		started = main.getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, started.intent.getAction());
		assertEquals(60, started.intent.getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 0));
		// The gallery's pick: a file under the external files dir, returned as a file URI.
		File picked = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "picked.mp4");
		Files.write(picked.toPath(), "gallery video".getBytes());
		main.receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		TestApp.idle();

		TestApp.command("Save");
		TestApp.waitForState(7);
		// the record keeps the second take and the video picked
		uk.co.dralaza.mobile.collections.Hashtable values = TestApp.savedRecord(102).getComponentValuesLookup();
		// The saved values hold media ids under component keys, and the media manager turns each
		// id back into a folder and file name. Expecting second take shows that the re-record
		// replaced the first take.
		MediaData audio = WorkMobile.getApplication().getMediaManager().getData((String) values.get("1302"));
		assertEquals("second take", text(new File(audio.getAudioFolderName(), audio.getAudioFileName())));
		MediaData clip = WorkMobile.getApplication().getMediaManager().getData((String) values.get("1301"));
		assertEquals("gallery video", text(new File(clip.getVideoFolderName(), clip.getVideoFileName())));

		// sent, the recording is played back from the Sent folder through the FileProvider, as from the form
		TestApp.waitFor("<Back>");
		TestApp.command("Back");
		TestApp.waitForState(4);
		TestApp.tap("Synchronise");
		TestApp.settle();
		TestApp.tap("Sent");
		TestApp.waitForState(27);
		TestApp.waitFor("Media capture");
		TestApp.tap("Media capture");
		TestApp.waitForState(12);
		TestApp.waitFor("Voice note");
		TestApp.find(TestApp.field("Voice note"), ImageButton.class).performClick();
		play = shadowOf(TestApp.activity.get()).getNextStartedActivity();
		assertEquals("content", play.getScheme());
		// The Sent copy is played through a content URI that names the same file the saved record
		// kept.
		assertEquals(new File(audio.getAudioFolderName(), audio.getAudioFileName()), file(play.getData()));
	}

	private static String text(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()));
	}

	/** The recorder records: its file holds the sound, and its store serves it by content URI. */
	private static Uri record(String sound) throws Exception {
		// Every call reuses one file and one URI, so each recording overwrites the last. The same
		// bytes are also registered as that URI's stream, so the app gets the same sound whether
		// it reads the stream or the DATA path from query.
		Recordings.recording = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "recording.amr");
		Files.write(Recordings.recording.toPath(), sound.getBytes());
		Uri uri = Uri.parse("content://media/external/audio/media/1");
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, new java.io.ByteArrayInputStream(sound.getBytes()));
		return uri;
	}

	/** The file a content URI of the app's FileProvider stands for (its roots: src/main/res/xml/file_paths.xml). */
	private static File file(Uri uri) {
		// A /files/ path maps under getFilesDir; any other path is taken as a /movies/ one under
		// the Movies folder of the external files dir, so /movies/v.mp4 becomes Movies/v.mp4.
		String path = uri.getPath();
		if (path.startsWith("/files/")) {
			return new File(RuntimeEnvironment.getApplication().getFilesDir(), path.substring("/files/".length()));
		}
		return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "Movies/" + path.substring("/movies/".length()));
	}
}
