/*
 * Shows an image button for an audio field and drives recording through the system sound recorder.
 * A tap does one of three things: it plays the saved file when in the sent folder, offers listen
 * or re-record when a file is already set, or otherwise starts the recorder.
 * launchAudioRecordingActivity picks the target folder and name, registers a one-shot result
 * listener and takes a listing of the shared Sounds folder. The listener copies the recording to
 * the target path, either from the returned Uri or from the newest new file in Sounds, then stores
 * the name and folder in the model and refreshes the icon. The static intentLaunched flag and a
 * one-second timer drop repeat taps.
 */
package uk.co.dralaza.mobile.workmobile.ui.android.components;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.ImageButton;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.components.AudioModel;
import uk.co.dralaza.mobile.ui.MainMenuScreen;
import uk.co.dralaza.mobile.ui.MediaData;
import uk.co.dralaza.mobile.ui.TextHelper;
import uk.co.dralaza.mobile.workmobile.android.ActivityResultListener;
import uk.co.dralaza.mobile.workmobile.android.ApplicationWrapper;
import uk.co.dralaza.mobile.workmobile.android.PermissionManager;
import uk.co.dralaza.mobile.workmobile.android.R;

public final class AudioPeer extends AndroidComponentPeer implements uk.co.dralaza.mobile.ui.components.AudioPeer {
  
  public static AudioModel currentActiveAudio = null;
  /**
   * Static, so one launch blocks taps on every AudioPeer instance until the timer clears it.
   */
  private static boolean intentLaunched = false;
  
  private final AudioModel model;
  private final ApplicationWrapper app;
  private AndroidComponentPeer.ComponentContainer container;
  private ImageButton peer;
  
  private final ActivityResultListener resultListener = new AudioActivityResultListener();
  
  /**
   * Handles the recorder's result for one launch; only AUDIO_CAPTURE_REQUEST_CODE results are
   * processed, but the listener is unregistered on its first callback whatever the code.
   */
  class AudioActivityResultListener implements ActivityResultListener {
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
      
      // Clearing the field makes the listener one-shot and lets the next launch register a fresh
      // instance.
      if (pendingResultListener != null) {
        app.getMainActivity().getApplicationWrapper().removeActivityResultListener(pendingResultListener);
        pendingResultListener = null;
      }
      
      if (requestCode == AUDIO_CAPTURE_REQUEST_CODE) {
        File copied = null;
        if (data != null) {
          Uri videoUri = data.getData();
          // Starts from the planned target path; its .m4a suffix may be swapped below for the
          // recorder's real extension.
          String captureFilename = outputUri.getPath();
          
          try {
            
            String src = resolveDataPath(videoUri);
            if (src != null) {
              // The extension comes from the resolved path, e.g. /x/rec.amr gives .amr; with no
              // dot the MIME type is used instead, e.g. audio/3gpp gives .3gpp.
              int idx = src.lastIndexOf(".");
              if (idx == -1) {
                String type = app.getMainActivity().getContentResolver().getType(videoUri);
                if (type != null) {
                  idx = type.indexOf("/");
                  if (idx == -1) {
                    fileExtension = type;
                  } else {
                    fileExtension = "." + type.substring(idx + 1);
                  }
                  // Both the copy target and the static name given to the model are renamed
                  // together so they name the same file, e.g. 123wmaudio.m4a becomes
                  // 123wmaudio.amr.
                  captureFilename = captureFilename.replace(".m4a", fileExtension);
                  recordedFileName = recordedFileName.replace(".m4a", fileExtension);
                }
              } else {
                fileExtension = "." + src.substring(idx + 1);
                captureFilename = captureFilename.replace(".m4a", fileExtension);
                recordedFileName = recordedFileName.replace(".m4a", fileExtension);
              }
            }
            
            File srcFile = new File(captureFilename);
            InputStream is = app.getMainActivity().getContentResolver().openInputStream(videoUri);
            try {
              OutputStream os = new FileOutputStream(srcFile);
              try {
                byte[] data2 = new byte[1024];
                int len = 0;
                // Copies in 1 KB chunks until read returns 0 or -1.
                while ((len = is.read(data2)) > 0) {
                  os.write(data2, 0, len);
                }
              } finally {
                os.close();
              }
            } finally {
              is.close();
            }
            // Removes the recorder's own file once it is copied. Any exception in this block is
            // ignored.
            File tempFile = new File(src);
            tempFile.delete();
          } catch (Exception e) {
          
          }
        } else {
          
          // Without a data Uri, the new recording is looked for in the Sounds folder of external
          // storage and compared with the listing taken at launch.
          File folder = new File(Environment.getExternalStorageDirectory(), "/Sounds");
          File[] sounds;
          sounds = folder.listFiles();
          
          if (sounds == null) {
            return;
          }
          
          if (existingSoundFiles == null) {
            return;
          }
          
          // Returns when no file was added since launch; these early returns leave the model,
          // recordPending and the icon unchanged, though the listener has already been removed.
          if (sounds.length <= existingSoundFiles.length) {
            return;
          }
          
          File mostRecent = null;
          long lastModifiedTime = 0;
          
          // Keeps the file with the greatest modification time; on a tie the earlier-listed file
          // wins because the test is strictly greater.
          for (int loop = 0; loop < sounds.length; loop++) {
            File file = sounds[loop];
            if (file.lastModified() > lastModifiedTime) {
              lastModifiedTime = file.lastModified();
              mostRecent = file;
            }
          }
          
          // Fall back to the last listed file when none has a modification date
          if (mostRecent == null) {
            mostRecent = sounds[sounds.length - 1];
          }
          
          try {
            File out = new File(outputUri.getPath());
            String mimeType = MimeTypeMap.getFileExtensionFromUrl(mostRecent.getName());
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(mimeType);
            InputStream is = new FileInputStream(mostRecent);
            try {
              OutputStream os = new FileOutputStream(out);
              try {
                byte[] data2 = new byte[1024];
                int len = 0;
                while ((len = is.read(data2)) > 0) {
                  os.write(data2, 0, len);
                }
              } finally {
                os.close();
              }
            } finally {
              is.close();
            }
            // Set only after a full copy, so a failed copy leaves the Sounds file in place.
            copied = mostRecent;
          } catch (Exception e) {
          
          }
        }
        
        // Runs after either branch even if a copy failed, storing the possibly renamed static name
        // and folder.
        model.setAudioData(recordedFileName, recordedFolderPath);
        recordPending = false;
        // Deletes only the Sounds file fully copied in the no-data branch; the data branch has
        // already deleted its own source.
        if (copied != null) {
          copied.delete();
        }
        // The argument is ignored; this re-runs dataCaptured to pick the icon.
        onButtonTextChanged("irrelevant");
      }
    }
  }
  
  /**
   * Static, so shared across instances: set by launchAudioRecordingActivity and read by whichever
   * listener receives the result.
   */
  static String recordedFileName = "";
  static String recordedFolderPath = "";
  /**
   * Listing of Sounds taken at launch; while it is null the no-data branch returns early.
   */
  File[] existingSoundFiles = null;
  
  public AudioPeer(AudioModel model, ApplicationWrapper app) {
    
    super(app);
    this.model = model;
    this.app = app;
  }
  
  /**
   * Parses media data stored as folder::file, e.g. /a/b::x.m4a gives folder /a/b and file x.m4a.
   * The split needs at least two characters before ::, otherwise the last parsed fields are
   * reused. Returns true only if that file has non-zero length, and File.length gives 0 for a
   * missing file. Overwrites folderName and fileName as a side effect.
   */
  private boolean dataCaptured() {
    MediaData data = model.getMediaData();
    if (data != null && data.getData() != null) {
      String photoDetails = new String(data.getData());
      
      if (photoDetails.indexOf("::") > 1) {
        folderName = photoDetails.substring(0, photoDetails.indexOf("::"));
        fileName = photoDetails.substring(photoDetails.indexOf("::") + 2);
      }
      
      File f = new File(folderName, fileName);
      
      if (f.length() > 0) {
        return true;
      }
    }
    
    return false;
  }
  
  /**
   * Shared by dataCaptured, getButtonText and launchAudioRecordingActivity, each of which may
   * overwrite them.
   */
  String fileName = null;
  String folderName = null;
  /**
   * Default suffix, replaced with the recorder's real one when the result reveals it.
   */
  String fileExtension = ".m4a";
  public boolean usingPlatformCameraActivity = false;
  
  private final static int AUDIO_CAPTURE_REQUEST_CODE = 2;
  
  boolean recordPending;
  
  Intent recordIntent = null;
  AudioActivityResultListener pendingResultListener = null;
  final PermissionManager permissionManager = new PermissionManager();
  
  /**
   * Planned target file; it is not passed to the recorder intent but is the destination the result
   * listener copies into.
   */
  Uri outputUri;
  
  /**
   * Without permission it only requests it, and this call starts nothing.
   */
  private void launchAudioRecordingActivity() {
    
    if (permissionManager.userHasPermission(getActivity())) {
      
      recordIntent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
      
      MediaData data = model.getMediaData();
      if (data != null) {
        fileName = data.getAudioFileName();
        folderName = data.getAudioFolderName();
      }
      
      File folder;
      // A name already in the media data is reused as the target, so re-recording overwrites the
      // same file; otherwise a new name is built under app storage.
      if (fileName != null && fileName.length() != 0) {
        folder = new File(folderName);
        recordedFileName = fileName;
        recordedFolderPath = folderName;
      } else {
        String state = Environment.getExternalStorageState();
        // Uses external app storage when it is mounted, else the internal files dir; mkdirs
        // creates the folder if it is absent.
        if (state.equals(Environment.MEDIA_MOUNTED)) {
          
          folder = new File(app.getMainActivity().getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_MOVIES), ".WmAudio");
          
        } else {
          folder = new File(app.getMainActivity().getApplicationContext().getFilesDir(), ".WmAudioVideo");
        }
        folder.mkdirs();
        
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        // Name is the GMT millisecond time plus a fixed suffix, e.g. 123wmaudio.m4a.
        recordedFileName = c.getTimeInMillis() + "wmaudio.m4a";
        recordedFolderPath = folder.getAbsolutePath();
      }
      File file = new File(folder, "" + recordedFileName);
      outputUri = Uri.fromFile(file);
      
      if (pendingResultListener == null) {
        pendingResultListener = new AudioActivityResultListener();
      }
      
      try {
        // The listener is registered before launch so the result cannot arrive unobserved.
        app.getMainActivity().getApplicationWrapper().addActivityResultListener(pendingResultListener);
        app.getMainActivity().startActivityForResult(recordIntent, AUDIO_CAPTURE_REQUEST_CODE);
        intentLaunched = true;
        timeoutCameraLaunched();
        File folder2 = new File(Environment.getExternalStorageDirectory(), "/Sounds");
        // Listing the no-data branch compares against to spot the new file; it is null if the
        // folder cannot be listed.
        existingSoundFiles = folder2.listFiles();
      } catch (Exception e) {
        // Any launch failure, such as no app handling the record action, shows an
        // unsupported-on-device message.
        Application.getDisplayManager().showInformation(Application.getText("APP_UNSUPPORTED_ON_DEVICE"));
      }
      
    } else {
      permissionManager.requestPermission(getActivity());
    }
  }
  
  /**
   * Non-cancelable dialog for an existing recording: Listen opens it in an external player, and
   * Re-record runs the launch again with the stored name.
   */
  private void showPreviewRerecordDialog() {
    try {
      AlertDialog.Builder builder = new AlertDialog.Builder(app.getMainActivity());
      builder.setTitle("Audio");
      builder.setMessage("Listen or re-record?").setCancelable(false).setPositiveButton("Listen", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          dialog.cancel();
          
          MediaData data = model.getMediaData();
          if (data != null) {
            try {
              
              Intent newIntent = new Intent(Intent.ACTION_VIEW);
              File video = new File(data.getAudioFolderName(), data.getAudioFileName());
              // API 22 and lower get a file Uri; newer versions get a FileProvider content Uri,
              // whose authority is the package name, with a read grant so the player can open it.
              if (Build.VERSION.SDK_INT <= 22) {
                newIntent.setDataAndType(Uri.fromFile(video), "audio/*");
              } else {
                newIntent.setDataAndType(FileProvider.getUriForFile(getActivity().getApplicationContext(), getActivity().getPackageName(), video), "audio/*");
                newIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
              }
              
              app.getMainActivity().startActivity(newIntent);
            } catch (Exception e) { }
          }
        }
      }).setNegativeButton("Re-record", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          dialog.cancel();
          launchAudioRecordingActivity();
        }
      });
      
      AlertDialog alert = builder.create();
      alert.show();
    } catch (Exception e) { }
  }
  
  /**
   * One-second guard against repeat taps; each launch starts a new Timer, which ends once it has run.
   */
  private void timeoutCameraLaunched() {
    
    final Timer t = new Timer();
    final TimerTask task = new TimerTask() {
      @Override
      public void run() {
        intentLaunched = false;
        t.cancel();
      }
    };
    
    t.schedule(task, 1000);
  }
  
  /**
   * Reads the DATA column of the first row for the Uri, giving a file path for the recorder's
   * output.
   */
  protected String resolveDataPath(Uri videoUri) {
    String[] proj = { MediaStore.Images.Media.DATA };
    Cursor cursor = app.getMainActivity().getContentResolver().query(videoUri, proj, null, null, null);
    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
    cursor.moveToFirst();
    String picturePath = cursor.getString(column_index);
    cursor.close();
    return picturePath;
  }
  
  @Override
  public void createPeer() {
    // Builds the views only once; the on*Changed calls below test peer, so they must run after it
    // exists.
    if (container == null) {
      
      container = new AndroidComponentPeer.ComponentContainer(model.getCaption());
      peer = new ImageButton(getActivity());
      peer.setOnClickListener(new ButtonListener());
      container.addPeerView(peer);
      container.setControlDecoration(peer, R.drawable.rounded_button);
      
      onHiddenChanged(model.isHidden());
      
      onMediaDataChanged(model.getMediaData());
      onButtonTextChanged(model.getButtonText());
      
      DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
      // A 60 dp height cap and 10 dp padding converted to pixels, e.g. 120 px and 20 px at density
      // 2.
      int maxHeightInPX = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, displayMetrics);
      int paddingInPX = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, displayMetrics);
      peer.setPadding(paddingInPX, paddingInPX, paddingInPX, paddingInPX);
      
      peer.setAdjustViewBounds(true);
      peer.setMaxHeight(maxHeightInPX);
    }
  }
  
  @Override
  public void disposePeer() {
    
    // After this the view callbacks do nothing, since they test peer or container for null.
    container = null;
    peer = null;
    
    app.getMainActivity().getApplicationWrapper().removeActivityResultListener(resultListener);
  }
  
  /**
   * Same folder::file parsing as dataCaptured; the label shows size in whole KB, e.g. 2560 bytes
   * gives 2.
   */
  @Override
  public String getButtonText() {
    MediaData data = model.getMediaData();
    if (data != null && data.getData() != null) {
      String photoDetails = new String(data.getData());
      
      if (photoDetails.indexOf("::") > 1) {
        folderName = photoDetails.substring(0, photoDetails.indexOf("::"));
        fileName = photoDetails.substring(photoDetails.indexOf("::") + 2);
      }
      
      File f = new File(folderName, fileName);
      
      long length = f.length();
      if (length > 0) {
        return TextHelper.formatMessage(Application.getText("COMMON_AUDIO_LABEL"), "" + (length / 1024));
      }
    }
    
    return Application.getText("COMMON_AUDIO_TAKE_AUDIO");
  }
  
  @Override
  public ComponentContainer getContainer() {
    return container;
  }
  
  /**
   * newText is ignored; the icon is chosen only by dataCaptured.
   */
  @Override
  public void onButtonTextChanged(String newText) {
    if (peer != null) {
      if (dataCaptured()) {
        peer.setImageResource(R.drawable.active_audio_button_selector);
      } else {
        peer.setImageResource(R.drawable.audio_button_selector);
      }
    }
  }
  
  @Override
  public void onRequiredChanged(boolean required) {
    // Re-reads the caption from the model rather than using the flag.
    if (getContainer() != null) {
      getContainer().setCaption(model.getCaption());
    }
  }
  
  @Override
  public void onUserEditableChanged(boolean editable) {
    if (peer != null) {
      peer.setEnabled(editable);
    }
  }
  
  @Override
  public void onMediaDataChanged(MediaData data) {}
  
  /**
   * Handles taps; everything after hiding the keyboard is skipped while intentLaunched is set.
   */
  private class ButtonListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      
      try {
        InputMethodManager imm = (InputMethodManager)ApplicationWrapper.instance.getMainActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(ApplicationWrapper.instance.getMainActivity().getCurrentFocus().getWindowToken(), 0);
      } catch (Exception e) {
      
      }
      
      try {
        if (!intentLaunched) {
          if (v == peer) {
            // Briefly focusable in touch mode so requestFocus moves focus off any text field, then
            // switched back so later taps click rather than only focus.
            peer.setFocusableInTouchMode(true);
            peer.requestFocus();
            peer.setFocusableInTouchMode(false);
            MediaData data = model.getMediaData();
            if (MainMenuScreen.inSentFolder()) {
              
              // In the sent folder only playback of the recording is allowed
              if (data != null) {
                Intent newIntent = new Intent(Intent.ACTION_VIEW);
                File audio = new File(data.getAudioFolderName(), data.getAudioFileName());
                if (Build.VERSION.SDK_INT <= 22) {
                  newIntent.setDataAndType(Uri.fromFile(audio), "audio/*");
                } else {
                  newIntent.setDataAndType(FileProvider.getUriForFile(getActivity().getApplicationContext(), getActivity().getPackageName(), audio), "audio/*");
                  newIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                app.getMainActivity().startActivity(newIntent);
              }
              
            } else {
              
              // A non-empty filename means a recording exists, so the choice dialog is offered.
              if (data != null && data.getFilename().length() > 0) {
                showPreviewRerecordDialog();
              } else {
                launchAudioRecordingActivity();
              }
              
            }
          }
        }
      } catch (Exception e) {
        // Any failure is logged and also shown to the user.
        Application.log(1000, "Failed to launch audio activity", e);
        Application.getDisplayManager().showError(e);
      }
    }
  }
}
