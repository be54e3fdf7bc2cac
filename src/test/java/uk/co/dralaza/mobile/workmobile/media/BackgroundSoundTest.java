/*
 * Opens a form whose page records background sound while it is open, saves it, and checks both the
 * kept file and the zip the server receives on synchronising. Microphone is installed as
 * MediaRecorder's shadow through @Config and writes a fixed text into whatever output path the app
 * sets, so every later check compares file contents with that text.
 */
package uk.co.dralaza.mobile.workmobile.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaRecorder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

import uk.co.dralaza.mobile.AppTestRunner;
import uk.co.dralaza.mobile.TestApp;
import uk.co.dralaza.mobile.audio.AudioRecordingEngine;
import uk.co.dralaza.mobile.audio.FormAudioManager;
import uk.co.dralaza.mobile.collections.Vector;

@RunWith(AppTestRunner.class)
@Config(shadows = BackgroundSoundTest.Microphone.class)
public class BackgroundSoundTest {

	/** The recorder with its microphone: once started, its output file holds the sound it hears. */
	@Implements(MediaRecorder.class)
	public static class Microphone extends ShadowMediaRecorder {
		@Implementation
		@Override
		protected void start() {
			// The parent start runs first, so the shadow's recorder state advances as usual; only
			// then is the sound written to the output path the app gave the recorder.
			super.start();
			try {
				Files.write(new File(getOutputPath()).toPath(), "background sound".getBytes());
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	@Test
	public void recordWhileThePageIsOpen() throws Exception {
		TestApp.start();
		TestApp.logOn("alice", "alice123");
		TestApp.tap("Forms");
		TestApp.waitFor("Background recording");
		TestApp.tap("Background recording");
		TestApp.waitForState(8);
		TestApp.waitFor("Comment");
		// its background sound is a field that the app supports
		assertFalse(ShadowToast.showedToast("This form has fields that this version of WorkMobile does not support."));
		// the page records while it is open
		assertTrue(AudioRecordingEngine.getInstance().recordingHasStarted());
		TestApp.type(0, "Noisy pump");
		Thread.sleep(1600); // the app drops recordings shorter than 1.5 seconds

		// saved: leaving the page stops the recording, which is kept under the record's sound
		TestApp.command("Save");
		TestApp.waitForState(7);
		TestApp.waitFor("<Back>");
		assertFalse(AudioRecordingEngine.getInstance().recordingHasStarted());
		// The record's background sound id links it to its audio files in FormAudioManager, and it
		// also names the zip the server receives.
		String sound = TestApp.savedRecord(103).getFormBackgroundSoundId();
		Vector files = FormAudioManager.getInstance().getAudioFilenamesForId(sound);
		assertEquals(1, files.size());
		assertEquals("background sound", new String(Files.readAllBytes(new File((String) files.elementAt(0)).toPath())));

		// and sent with it, zipped
		TestApp.command("Back");
		TestApp.waitForState(4);
		TestApp.tap("Synchronise");
		File zip = new File(TestApp.server.getOutputDir(), "media/audiozipped_" + sound + ".zip");
		// Synchronising finishes off this thread, so the test idles for up to 30 seconds until the
		// zip appears in the server's output dir.
		long end = System.currentTimeMillis() + 30000;
		while (!zip.isFile() && System.currentTimeMillis() < end) {
			TestApp.idle();
		}
		ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
		try {
			// The zip holds the kept file under its base name, with its bytes unchanged.
			assertEquals(new File((String) files.elementAt(0)).getName(), in.getNextEntry().getName());
			assertEquals("background sound", new String(in.readAllBytes()));
		} finally {
			in.close();
		}
	}
}
