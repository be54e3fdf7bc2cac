/*
 * Singleton that records microphone audio into a file under baseFolder + subFolder, can play that
 * file back, and on stop renames it after its start and stop times. setAudioFileName must be
 * called before startRecording, which otherwise returns false. While recording, the file path is
 * kept in the "AUTOSAVEAUDIO" preferences under "AS", and stopRecording clears it again. Each
 * finished, renamed file is passed to FormAudioManager.stopRecording, which shares the static
 * folder fields.
 */
package uk.co.dralaza.mobile.audio;

import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.workmobile.android.ApplicationWrapper;

public class AudioRecordingEngine {

	/**
	 * Created on the first getInstance call and reused after that.
	 */
	static AudioRecordingEngine instance;
	/**
	 * Static so FormAudioManager builds the same paths; every full path is baseFolder + subFolder
	 * + "/" + fileName.
	 */
	public static String baseFolder = "/sdcard";
	public static String subFolder = "/esaySounds";
	private MediaRecorder mediaRecorder;
	private MediaPlayer mediaPlayer;
	private boolean recordingHasStarted = false;
	private String fileName = null;
	String recordingDate;
	String recordingTime;
	/**
	 * Wall-clock start time in milliseconds, 0 when no recording has been started; stopRecording
	 * uses it to drop recordings shorter than 1500 ms.
	 */
	long recordingStartMillis;

	private AudioRecordingEngine() {
		mediaRecorder = new MediaRecorder();
		mediaPlayer = new MediaPlayer();
		recordingHasStarted = false;
		fileName = null;

		recordingDate = "";
		recordingTime = "";
		recordingStartMillis = 0;
	}

	public static AudioRecordingEngine getInstance() {
		if (instance == null)
			instance = new AudioRecordingEngine();
		return instance;
	}

	public static void setBaseFolder(String value) {
		baseFolder = value;
	}

	public void playMedia() {
		if (fileName != null) {
			try {
				// reset returns the shared player to its idle state so it can take a new data
				// source on every call; an IOException is swallowed and nothing plays.
				mediaPlayer.reset();
				mediaPlayer.setDataSource(baseFolder + subFolder + "/" + fileName);
				mediaPlayer.prepare();
				mediaPlayer.start();
			} catch (IOException e) {
			}

		}

	}

	public boolean recordingHasStarted() {
		return recordingHasStarted;
	}

	public void setAudioFileName(String value) {
		fileName = value;
	}

	public void setSubFolder(String value) {
		subFolder = value;
	}

	/**
	 * Returns true only when the recorder actually started; a missing file name, a recording
	 * already running or any setup exception gives false.
	 */
	public boolean startRecording() {
		Application.log(1000, "Starting background recording");
		if (fileName != null) {
			File f = new File(baseFolder, subFolder);
			if (!f.exists()) {
				// mkdir creates only the last directory level, so baseFolder must already exist.
				f.mkdir();
			}
			if (!recordingHasStarted) {
				// stopRecording releases and nulls the recorder, so each new recording needs a
				// fresh instance here.
				if (mediaRecorder == null)
					mediaRecorder = new MediaRecorder();
				try {
					String fName = baseFolder + subFolder + "/" + fileName;

					// MediaRecorder requires this order: source, output format, output file,
					// encoder, then prepare and start.
					mediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
					mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
					mediaRecorder.setOutputFile(fName);
					mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
					mediaRecorder.setAudioChannels(1);
					mediaRecorder.prepare();
					mediaRecorder.start();

					// Make the Form Audio Manager aware that a recording has
					// started
					FormAudioManager.getInstance().startNewRecording(fName);

					Calendar currentDateTime = Calendar.getInstance();

					int m = currentDateTime.get(Calendar.MONTH);
					// Calendar.MONTH is zero-based, so month index 2 becomes 3, and day 5 gives
					// "5-3-" followed by the year.
					m++;
					recordingDate = "" + currentDateTime.get(Calendar.DAY_OF_MONTH) + "-" + m + "-"
							+ currentDateTime.get(Calendar.YEAR);
					// Fields are not zero-padded: 9:05:07 gives "9-5-7".
					recordingTime = "" + currentDateTime.get(Calendar.HOUR_OF_DAY) + "-"
							+ currentDateTime.get(Calendar.MINUTE) + "-" + currentDateTime.get(Calendar.SECOND);
					recordingStartMillis = currentDateTime.getTime().getTime();

					SharedPreferences settings = ApplicationWrapper.instance.getMainActivity().getSharedPreferences(
							"AUTOSAVEAUDIO", 0);
					SharedPreferences.Editor editor = settings.edit();
					Application.log(1000, "Background recording started in file \"" + fName + "\"");
					// A non-empty "AS" value marks a recording whose stop was never reached;
					// FormAudioManager reads it back through markAutoSaveOpening and
					// cleanupAudioFileSystem.
					editor.putString("AS", fName);
					editor.commit();

					recordingHasStarted = true;

					return true;

				} catch (IOException e) {
					Application.log(1000, "Unhandled exception while starting background recording", e);
					return false;
				} catch (Exception e) {
					Application.log(1000, "Unhandled exception while starting background recording", e);
					mediaRecorder.reset();
					return false;
				}
			} else {
				Application.log(1000, "Background recording already started");
				return false;
			}
		} else {
			Application.log(1000, "Background recording file name not set");
			return false;
		}
	}

	public void stopRecording() {
		Application.log(1000, "Stopping background recording");
		try {
			if (recordingHasStarted()) {
				try {
					// stop throws when no valid audio was captured; the file is then deleted, so
					// the f.exists check below skips the rename.
					mediaRecorder.stop();
				} catch (RuntimeException e) {
					Application.log(1000, "Background recording stopped before any audio was captured", e);
					new File(baseFolder + subFolder + "/" + fileName).delete();
				}
				mediaRecorder.release();
				mediaRecorder = null;

				Calendar currentDateTime = Calendar.getInstance();

				String currentTime = "" + currentDateTime.get(Calendar.HOUR_OF_DAY) + "-"
						+ currentDateTime.get(Calendar.MINUTE) + "-" + currentDateTime.get(Calendar.SECOND);

				// For a start on day 5 of month 3 at 9:05:07 and a stop at 9:06:00, the name is
				// "Audio_5-3-<year>_9-5-7_9-6-0.3gp".
				String newName = "Audio";
				newName += "_";
				newName += recordingDate;
				newName += "_";
				newName += recordingTime;
				newName += "_";
				newName += currentTime;
				newName += ".3gp";

				long endTime = currentDateTime.getTime().getTime();

				File f = new File(baseFolder + subFolder + "/" + fileName);

				if (f.exists()) {
					// With a start at 1000 ms and a stop at 2400 ms the gap is 1400 < 1500, so the
					// file is deleted and never reported; a start time of 0 skips this check.
					if ((recordingStartMillis != 0) && (endTime - recordingStartMillis < 1500)) {
						Application.log(1000, "Audio file too small, deleting");
						f.delete();

					} else {
						String newFullPath = baseFolder + subFolder + "/" + newName;
						Application.log(1000, "Renaming audio file to \"" + newFullPath + "\"");
						f.renameTo(new File(newFullPath));

						// Make the Form Audio Manager aware that a recording
						// has stopped
						FormAudioManager.getInstance().stopRecording(newFullPath);

					}
				}

				SharedPreferences settings = ApplicationWrapper.instance.getMainActivity().getSharedPreferences(
						"AUTOSAVEAUDIO", 0);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("AS", "");
				editor.commit();

				recordingHasStarted = false;
				recordingStartMillis = 0;

			} else
				Application.log(1000, "Background recording not started");
		} catch (Exception e) {
			Application.log(1000, "Unhandled exception while stopping background recording", e);
		}
	}

}
