/*
 * Singleton that tracks which audio files belong to which form and keeps those links in a record
 * store as "formId^filename" records. AudioRecordingEngine reports each finished file through
 * stopRecording, which adds it to the in-memory audioFilenames list for the current form instance.
 * saveCurrentAudio writes that list to the store, deleteCurrentAudio removes new files, and each
 * also sets a flag so the next stopRecording applies the same action to the file it adds.
 * getAudioZip packs a form's files into one zip, and the cleanup methods delete folder files no
 * record refers to. A phone-state listener stops recording when a call goes off-hook and restarts
 * it once the call state changes again.
 */
package uk.co.dralaza.mobile.audio;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.microedition.rms.RecordStore;

import uk.co.dralaza.mobile.collections.Vector;
import uk.co.dralaza.mobile.workmobile.android.ApplicationWrapper;
import uk.co.dralaza.mobile.workmobile.ui.android.DisplayManager;

public class FormAudioManager {

	static FormAudioManager instance;
	/**
	 * Paths of recordings for the current form instance; null after clearFormRecordingRecords and
	 * created again on demand by stopRecording.
	 */
	Vector audioFilenames = null;
	/**
	 * One-shot flags consumed and reset by the next stopRecording call; the save flag wins when
	 * both are set.
	 */
	private boolean ensureSaveUponStop = false;
	private boolean ensureDeleteAfterStop = false;
	/**
	 * Form id from the last saveCurrentAudio call, reused when the save is repeated on stop.
	 */
	private String cachedFormMuid = "";
	private TelephonyManager telMan = null;
	/**
	 * Whether a recording was running at the last off-hook event, so processCallComplete knows
	 * whether to restart it.
	 */
	private boolean recordingTakingPlaceWhenCallMade = false;
	/**
	 * Path taken from the "AS" preference by markAutoSaveOpening and linked to a form by
	 * assignPotentialAutoSave.
	 */
	private String autoSaveFileName = "";
	/**
	 * Folder listing taken when a form is opened; deleteCurrentAudio never deletes files that
	 * appear in it.
	 */
	File[] fileListOnOpening = null;
	private boolean callMadeCalled = false;

	static private String AUDIO_RECORD_STORE = "Audio_Record_Store";
	static private String SEPARATOR = "^";
	RecordStore recordStore = null;

	private FormAudioManager() {
		try {
			// The telephony service and listener are set up inside a runnable posted to the
			// DisplayManager handler, not in the constructor's own thread; any failure leaves no
			// listener registered.
			Runnable r = new Runnable() {

				public void run() {
					try {
						telMan = (TelephonyManager) ApplicationWrapper.instance.getMainActivity().getSystemService(
								Context.TELEPHONY_SERVICE);
						PhoneStateListener phoneListener = new PhoneStateListener() {
							public void onCallStateChanged(int state, String incomingNumber) {
								try {
									switch (state) {
										// Only off-hook stops recording; every other state, idle
										// or ringing, goes to processCallComplete.
										case TelephonyManager.CALL_STATE_OFFHOOK: {
											processCallMade();
											break;
										}
										default: {
											processCallComplete();
											break;
										}
									}
								} catch (Exception e) {
								}
							}
						};
						telMan.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
					} catch (Exception e) {
					}
				}

			};
			DisplayManager.getHandler().post(r);
		} catch (Exception e) {
		}

	}

	/**
	 * Writes outputFilename.zip into the audio folder with one entry per readable input path,
	 * skipping files that cannot be opened, and returns whether the result opens as a zip; any
	 * exception gives false.
	 */
	private boolean createZipFile(Vector inputFiles, String outputFilename) {
		try {
			String fName = AudioRecordingEngine.baseFolder + AudioRecordingEngine.subFolder;

			ZipOutputStream zipOut = null;
			try {

				zipOut = new ZipOutputStream(new FileOutputStream(fName + "/" + outputFilename + ".zip"));
				for (int i = 0; i < inputFiles.size(); i++) {
					File z = new File((String) inputFiles.elementAt(i));
					FileInputStream zippedStream = null;
					try {
						zippedStream = new FileInputStream(z);
					} catch (FileNotFoundException fe) {
					}

					if (zippedStream != null) {
						try {
							// The entry holds only the file's base name, not its directory.
							ZipEntry e = new ZipEntry(z.getName());
							zipOut.putNextEntry(e);
							byte[] buff = new byte[2048];
							int read;

							while ((read = zippedStream.read(buff)) > 0) {
								zipOut.write(buff, 0, read);
							}
							zippedStream.close();
							zipOut.closeEntry();
						} catch (ZipException e) {

						} finally {
							try {
								zippedStream.close();
							} catch (IOException ce) {
							}
						}
					}
				}
				try {
					zipOut.close();
				} catch (Exception e) {

				}						
				try {
					Thread.sleep(100);
				} catch (Exception e) {
					
				}
				return isValidZipFile(new File(fName + "/" + outputFilename + ".zip"));
			} catch (Exception e) {
				try {
					if (zipOut != null) {
						zipOut.close();
					}
				} catch (Exception e1) {
				}
				return false;
			}
		} catch (Exception e) {
		}

		return false;

	}

	public static FormAudioManager getInstance() {
		if (instance == null) {
			instance = new FormAudioManager();
		}
		return instance;
	}

	private void processCallComplete() {
		// Restarts only when an off-hook was seen and a recording was running then; clearing
		// callMadeCalled makes later non-off-hook events do nothing.
		if (callMadeCalled && recordingTakingPlaceWhenCallMade) {
			recordingTakingPlaceWhenCallMade = false;
			AudioRecordingEngine.getInstance().startRecording();
		}
		callMadeCalled = false;
	}

	private void processCallMade() {

		// Read before stopping, because stopRecording clears the engine's started flag.
		recordingTakingPlaceWhenCallMade = AudioRecordingEngine.getInstance().recordingHasStarted();
		AudioRecordingEngine.getInstance().stopRecording();

		callMadeCalled = true;
	}

	public void assignPotentialAutoSave(String formId) {
		try {
			// Does nothing when markAutoSaveOpening found no pending path.
			if (autoSaveFileName != null && autoSaveFileName.length() > 0) {
				recordStore = RecordStore.openRecordStore(AUDIO_RECORD_STORE, true);

				StoreEntry s = new StoreEntry();
				s.filename = autoSaveFileName;
				s.formId = formId;

				String thisEntry = s.getEntry();
				byte[] entryBytes = thisEntry.getBytes();
				recordStore.addRecord(entryBytes, 0, entryBytes.length);
				recordStore.closeRecordStore();

			}
		} catch (Exception e) {
			try {
				recordStore.closeRecordStore();
			} catch (Exception e1) {
			}

		}

	}

	public void buildFileListOnOpeningForm() {
		// The listing is taken once and kept until clearFileListOnOpeningForm; listFiles returns
		// null when the folder is missing.
		if (fileListOnOpening == null) {
			File f = new File(AudioRecordingEngine.baseFolder, AudioRecordingEngine.subFolder);
			fileListOnOpening = f.listFiles();
		}

	}

	public void cleanCachesForNewFormInstance() {
		audioFilenames = new Vector();
	}

	/**
	 * Deletes every file in the audio folder that no record names, and every zip whatever the
	 * records say, but never the path still stored under "AS".
	 */
	public void cleanupAudioFileSystem() {
		SharedPreferences settings = ApplicationWrapper.instance.getMainActivity().getSharedPreferences("AUTOSAVEAUDIO", 0);
		String autoSaveName = settings.getString("AS", "");
		Vector s = new Vector();
		try {
			recordStore = RecordStore.openRecordStore(AUDIO_RECORD_STORE, true);

			for (int i = 0; i < recordStore.getNumRecords(); i++) {
				String incoming = "";
				try {
					// Record ids start at 1, so index i reads id i + 1; this assumes ids run
					// without gaps, which rebuildDataBase restores.
					incoming = new String(recordStore.getRecord(i + 1));
				} catch (Exception e) {
					continue;
				}
				StoreEntry thisEntry = new StoreEntry(incoming);
				s.addElement(thisEntry);
			}

		} catch (Exception e1) {
		} finally {
			try {
				recordStore.closeRecordStore();
			} catch (Exception err) {
			}
		}

		File f = new File(AudioRecordingEngine.baseFolder, AudioRecordingEngine.subFolder);
		File[] myList = f.listFiles();
		if (myList != null) {

			for (int i = 0; i < myList.length; i++) {
				boolean exists = false;
				String absolute = myList[i].getAbsolutePath();
				for (int j = 0; j < s.size(); j++) {
					StoreEntry theEntry = (StoreEntry) s.elementAt(j);
					// Matches only when the stored path equals the file's absolute path exactly.
					if (theEntry.filename.compareTo(absolute) == 0) {
						exists = true;
					}
				}

				if (exists && absolute.indexOf(".zip") == -1) {

				} else {
					// Check that it isnt the current autosave name!
					if (myList[i].getAbsolutePath().compareTo(autoSaveName) != 0) {
						myList[i].getAbsoluteFile().delete();
					}
				}

			}
		}
		audioFilenames = new Vector();

	}

	public void clearFileListOnOpeningForm() {
		fileListOnOpening = null;
	}

	public void clearFormRecordingRecords() {
		audioFilenames = null;

	}

	public void clearRecordingTakingPlaceWhenCallMade() {
		recordingTakingPlaceWhenCallMade = false;
	}

	public void deleteCurrentAudio() {
		// Delete that this form uses in memory//
		if (audioFilenames != null) {
			for (int i = 0; i < audioFilenames.size(); i++) {
				File d = new File((String) audioFilenames.elementAt(i));
				if (d.exists()) {
					// With no snapshot taken, nothing is deleted.
					if (fileListOnOpening != null) {
						boolean foundMatch = false;
						for (int j = 0; j < fileListOnOpening.length; j++) {
							if (fileListOnOpening[j].getAbsolutePath().compareTo(d.getAbsolutePath()) == 0) {
								foundMatch = true;
								break;
							}
						}
						if (!foundMatch) {
							// Safe to delete
							d.delete();
						}
					}

				}
			}
		}
		// Set even when no recording is running; the next stopRecording then deletes the file it
		// receives.
		ensureDeleteAfterStop = true;
	}

	/**
	 * A file counts as valid when ZipFile can open it.
	 */
	boolean isValidZipFile(File f) {
		ZipFile zipfile = null;
		try {
			zipfile = new ZipFile(f);
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			try {
				if (zipfile != null) {
					zipfile.close();
					zipfile = null;
				}
			} catch (IOException e) {
			}
		}
	}

	public Vector getAudioFilenames() {
		return audioFilenames;
	}

	public Vector getAudioFilenamesForId(String formMuid) {

		Vector results = new Vector();
		try {
			recordStore = RecordStore.openRecordStore(AUDIO_RECORD_STORE, true);

			for (int i = 0; i < recordStore.getNumRecords(); i++) {
				String incoming = "";
				try {
					incoming = new String(recordStore.getRecord(i + 1));
				} catch (Exception e) {

				}
				// Empty records are those blanked by removeEntriesAndFilesForForm.
				if (incoming.length() != 0) {
					StoreEntry thisEntry = new StoreEntry(incoming);
					if (thisEntry.formId.equals(formMuid)) {

						results.addElement(thisEntry.filename);
					} else {
						// Its possible that within the records there are no
						// formid, instead there is a filename that corresponds
						// to this muid
						File f = new File(thisEntry.filename);
						String main = f.getName();
						// Also matches when the stored file's base name equals the id itself.
						if (main.equals(formMuid)) {
							results.addElement(thisEntry.filename);
						}
					}
				}
			}

		} catch (Exception e1) {
		} finally {
			try {
				recordStore.closeRecordStore();
			} catch (Exception err) {
			}
		}
		return results;
	}

	public String getAudioZip(String muid) {
		// Returns the path of the zip of all audio for this form, "" when it
		// has no audio, or null when no valid zip could be built

		Vector theirFiles = getAudioFilenamesForId(muid);
		if (theirFiles == null || theirFiles.size() == 0) {
			return "";
		}

		// The counter is decremented before each try, so 3, 2 and 1 each give one attempt before
		// the loop ends at 0.
		int tryToBuildTheZip = 3; // Attempt to build the zip up to three times

		do {
			tryToBuildTheZip--;

			if (createZipFile(theirFiles, "audiozipped_" + muid)) {
				File z = new File(AudioRecordingEngine.baseFolder + AudioRecordingEngine.subFolder + "/" + "audiozipped_"
						+ muid + ".zip");
				if (z.exists() && z.length() > 0) {
					return AudioRecordingEngine.baseFolder + AudioRecordingEngine.subFolder + "/" + "audiozipped_"
							+ muid + ".zip";
				}
			}

		} while (tryToBuildTheZip > 0);

		return null;
	}

	public void markAutoSaveOpening() {
		SharedPreferences settings = ApplicationWrapper.instance.getMainActivity().getSharedPreferences("AUTOSAVEAUDIO", 0);
		// Moves the pending path into the field and clears the preference so it is only picked up
		// once.
		autoSaveFileName = settings.getString("AS", "");
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("AS", "");
		editor.commit();
	}

	/**
	 * Copies out every non-empty record, deletes the store and re-adds them, which drops blanked
	 * records and renumbers ids from 1 without gaps.
	 */
	public void rebuildDataBase() {

		Vector toReAdd = new Vector();
		try {
			recordStore = RecordStore.openRecordStore(AUDIO_RECORD_STORE, true);

			for (int i = 0; i < recordStore.getNumRecords(); i++) {
				String incoming = "";

				try {
					incoming = new String(recordStore.getRecord(i + 1));
				} catch (Exception e) {

				}
				if (incoming.length() != 0) {
					toReAdd.addElement(incoming);

				}
			}

		} catch (Exception e1) {
		} finally {
			try {
				recordStore.closeRecordStore();
			} catch (Exception err) {
			}
		}

		try {
			RecordStore.deleteRecordStore(AUDIO_RECORD_STORE);
			recordStore = RecordStore.openRecordStore(AUDIO_RECORD_STORE, true);
			for (int i = 0; i < toReAdd.size(); i++) {
				byte[] entryBytes = ((String) toReAdd.elementAt(i)).getBytes();
				recordStore.addRecord(entryBytes, 0, entryBytes.length);
			}
		} catch (Exception e) {
		} finally {
			try {
				recordStore.closeRecordStore();
			} catch (Exception err) {
			}
		}
		audioFilenames = new Vector();

	}

	public void removeEntriesAndFilesForForm(String formMuid) {
		try {

			recordStore = RecordStore.openRecordStore(AUDIO_RECORD_STORE, true);

			for (int i = 0; i < recordStore.getNumRecords(); i++) {
				String incoming = "";
				try {
					incoming = new String(recordStore.getRecord(i + 1));
				} catch (Exception e) {

				}
				if (incoming.length() != 0) {
					StoreEntry thisEntry = new StoreEntry(incoming);
					if (thisEntry.formId.compareTo(formMuid) == 0) {
						File f = new File(thisEntry.filename);
						if (f.exists()) {
							f.delete();
						}
						// The record is blanked rather than deleted, so later ids keep their
						// positions for this loop.
						recordStore.setRecord(i + 1, "".getBytes(), 0, 0);
					}
				}
			}

		} catch (Exception e1) {
		} finally {
			try {
				recordStore.closeRecordStore();
			} catch (Exception err) {
			}
		}

	}

	public void saveCurrentAudio(String formId) {
		// Records the current audio files against the given form in the
		// record store, skipping those already recorded for it

		try {
			recordStore = RecordStore.openRecordStore(AUDIO_RECORD_STORE, true);

			Vector allAudioAssociatedWithIT = new Vector();

			for (int i = 0; i < recordStore.getNumRecords(); i++) {
				String incoming = "";
				try {
					incoming = new String(recordStore.getRecord(i + 1));
				} catch (Exception e) {

				}
				if (incoming.length() != 0) {
					StoreEntry thisEntry = new StoreEntry(incoming);
					if (thisEntry.formId.compareTo(formId) == 0) {
						allAudioAssociatedWithIT.addElement(thisEntry);
					}
				}
			}

			if (audioFilenames != null) {
				for (int i = 0; i < audioFilenames.size(); i++) {
					boolean shouldAdd = true;
					for (int j = 0; j < allAudioAssociatedWithIT.size(); j++) {
						String filename = ((StoreEntry) allAudioAssociatedWithIT.elementAt(j)).filename;
						if (((String) audioFilenames.elementAt(i)).compareTo(filename) == 0) {
							shouldAdd = false;
							break;
						}
					}
					if (shouldAdd) {
						StoreEntry s = new StoreEntry();
						s.filename = (String) audioFilenames.elementAt(i);
						s.formId = formId;

						String thisEntry = s.getEntry();

						byte[] entryBytes = thisEntry.getBytes();
						recordStore.addRecord(entryBytes, 0, entryBytes.length);
					}
				}
			}

			recordStore.closeRecordStore();

		} catch (Exception e) {
			try {
				recordStore.closeRecordStore();
			} catch (Exception e1) {
			}

		}
		// Remembered with the flag so a recording still running is saved against this form when it
		// stops.
		cachedFormMuid = formId;
		ensureSaveUponStop = true;

	}

	public void setAudioFilenames(Vector algAudio) {
		audioFilenames = algAudio;

	}

	public void startNewRecording(String fileDirectory) {
	}

	public void stopRecording(String fileDirectory) {
		if (audioFilenames == null) {
			audioFilenames = new Vector();
		}
		// The path is added first so the repeated save or delete below covers it.
		audioFilenames.addElement(fileDirectory);

		if (ensureSaveUponStop) {
			this.saveCurrentAudio(cachedFormMuid);

		} else if (ensureDeleteAfterStop) {
			this.deleteCurrentAudio();
			this.clearFileListOnOpeningForm();
		}
		// Both flags are cleared so they apply to one stop only.
		ensureDeleteAfterStop = false;
		ensureSaveUponStop = false;
	}

	public void ultraCleanRecordStoreFileSystem() {

		try {
			// Drops every record and then deletes every file in the audio folder.
			RecordStore.deleteRecordStore(AUDIO_RECORD_STORE);

			File f = new File(AudioRecordingEngine.baseFolder, AudioRecordingEngine.subFolder);
			File[] myList = f.listFiles();
			if (myList != null) {

				for (int i = 0; i < myList.length; i++) {
					myList[i].delete();
				}
			}

		} catch (Exception e) {

		}

		audioFilenames = new Vector();

	}

	/**
	 * Parses and builds the "formId^filename" record text; "abc^/dir/a.3gp" gives formId "abc" and
	 * filename "/dir/a.3gp". Text without a separator makes substring throw, so both fields become
	 * empty.
	 */
	class StoreEntry {
		public StoreEntry() {
			formId = "";
			filename = "";
		}

		public StoreEntry(String fromEntry) {
			try {
				formId = fromEntry.substring(0, fromEntry.indexOf(SEPARATOR));
				filename = fromEntry.substring(fromEntry.indexOf(SEPARATOR) + 1);
			} catch (Exception e) {
				formId = "";
				filename = "";
			}
		}

		public String formId;
		public String filename;

		public String getEntry() {
			return formId + SEPARATOR + filename;
		}
	}

}
