/*
 * Lets the user pick a zip backup on Google Drive and unpacks it over the app's local data.
 * onCreate builds one GoogleApiClient for the Drive API, onStart connects it, and onConnected
 * opens the Drive file picker. A failed connection that has a resolution is retried through
 * REQUEST_CODE_RESOLUTION. The picked file comes back through onActivityResult, which asks the
 * user to confirm and, on OK, opens the file read-only and hands its contents to
 * driveContentsCallback. That callback streams each zip entry to the database path, the external
 * media folder or the app data folder, then closes the streams and discards the Drive contents.
 */
package uk.co.dralaza.mobile.workmobile.android;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.OpenFileActivityBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.microedition.rms.DataBaseOpener;

import uk.co.dralaza.mobile.ui.DisplayManager;
import uk.co.dralaza.mobile.ui.UserAction;
import uk.co.dralaza.mobile.ui.UserActionListener;
import uk.co.dralaza.mobile.ui.UserActionSource;
import uk.co.dralaza.mobile.workmobile.WorkMobile;

public class WMGoogleDriveRestoreActivity extends Activity implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = "drive";
    /**
     * onActivityResult tells the picker result from the connection-resolution result by these
     * codes, so the two values must stay different.
     */
    private static final int REQUEST_CODE_SELECT = 102;
    private static final int REQUEST_CODE_RESOLUTION = 103;
    /**
     * Assigned afresh on each restore and used only to look up the database file name.
     */
    private DataBaseOpener opener ;

    private GoogleApiClient googleApiClient;
    private Application mApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the status code is logged and startup continues whatever it is; a real problem
        // surfaces later in onConnectionFailed.
        Log.i(TAG, "Is Google Play Services available and up to date? " + GooglePlayServicesUtil.isGooglePlayServicesAvailable(this));
        buildGoogleApiClient();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i(TAG, "In onStart() - connecting...");
        // connect returns at once; the outcome arrives later in onConnected or onConnectionFailed.
        // It runs on every start, using the client built once in onCreate.
        googleApiClient.connect();
    }

    private void buildGoogleApiClient() {
        Log.i(TAG, "Building the client");
        // The null check keeps a single client for the life of this activity, so its callbacks are
        // registered only once.
        if (googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(this).addApi(Drive.API).addScope(Drive.SCOPE_FILE).addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
        }
    }

    private void importfromfile(DriveFile f) {
        // Opens the file read-only with no progress listener and returns at once; the contents
        // arrive asynchronously in driveContentsCallback.
        f.open(googleApiClient, DriveFile.MODE_READ_ONLY, null).setResultCallback(driveContentsCallback);
    }

    /**
     * Decides whether a target path stays under folder after canonical resolution, so that zip
     * entry names cannot write outside it.
     */
    private static boolean isInsideFolder(File file, String folder) throws IOException {
        String base = new File(folder).getCanonicalPath();
        // The trailing separator stops sibling prefixes from matching: with folder /data/x the
        // base becomes /data/x/, so /data/xy/f is rejected while /data/x/f is accepted.
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        // Canonical paths resolve ".." and links, so an entry named "../other/f" resolves outside
        // the base and returns false.
        return file.getCanonicalPath().startsWith(base);
    }

    // unzips the selected backup: the database entry to its database path, /Movies entries to
    // the external media folder and everything else under the app's data folder
    final private ResultCallback<DriveApi.DriveContentsResult> driveContentsCallback =
            new ResultCallback<DriveApi.DriveContentsResult>() {


                @Override
                public void onResult(DriveApi.DriveContentsResult result) {


                    // On failure only a log line is written; the user sees no message and no file
                    // is touched.
                    if (!result.getStatus().isSuccess()) {
                        Log.i(TAG,"Failed to open Drive backup." );
                        return;
                    } else {
                        Log.i(TAG, "Restore from drive started");
                        opener = new DataBaseOpener(mApp) ;

                        // The absolute database path; a zip entry is written to the database only
                        // when its name equals this full path exactly.
                        String databaseName = WMGoogleDriveRestoreActivity.this.getApplicationContext().getDatabasePath(opener.getDatabaseName()).toString() ;

                        String dbfolder = WMGoogleDriveRestoreActivity.this.getApplicationContext().getFilesDir().getParent();
                        // The parent of the external Movies folder. An entry "/Movies/a.mp4"
                        // becomes mediafolder + "//Movies/a.mp4", which File normalises to the
                        // Movies folder, so "/Movies" entries land inside it.
                        String mediafolder = WMGoogleDriveRestoreActivity.this.getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_MOVIES).getParent();

                        // This descriptor is closed in the finally block, together with zis.
                        ParcelFileDescriptor pfd = result.getDriveContents().getParcelFileDescriptor();

                        FileInputStream fis = new FileInputStream(pfd.getFileDescriptor());

                        File dbfolderfile = new File(dbfolder);
                        // The data folder must exist before any entry is written beneath it.
                        if (!dbfolderfile.exists()) {
                            dbfolderfile.mkdirs();
                        }

                        int BUFFER = 4096;
                        byte data[] = new byte[BUFFER];
                        byte[] buffer = new byte[8192]; // 8Kb buffer
                        ZipInputStream zis = new ZipInputStream(fis);
                        try {
                            int read;
                            ZipEntry zipentry;

                            // getNextEntry returns null once the archive has no more entries,
                            // which ends the loop.
                            while ((zipentry = zis.getNextEntry()) != null) {

                                String name = zipentry.getName();

                                if (databaseName.equals(name)) {

                                    File file = new File(databaseName);

                                    File dir = new File(file.getParent());
                                    dir.mkdirs();

                                    OutputStream out = new FileOutputStream(databaseName);
                                    try {
                                        // read returns -1 at the end of the current entry, not of
                                        // the whole archive, so this loop copies just one entry.
                                        while (((read = zis.read(buffer)) != -1)) {
                                            out.write(buffer, 0, read);
                                        }

                                        out.flush();
                                    } finally {
                                        out.close();
                                    }
                                } else if (zipentry.getName().startsWith("/Movies")) {
                                    File unzipFile = new File(mediafolder + "/" + name);
                                    // Entries that resolve outside the media folder are skipped
                                    // and nothing is written for them.
                                    if (!isInsideFolder(unzipFile, mediafolder)) {
                                        zis.closeEntry();
                                        continue;
                                    }
                                    System.out.println("Unzipping to " + unzipFile.getAbsolutePath());

                                    //create the directory
                                    File dir = new File(unzipFile.getParent());
                                    dir.mkdirs();

                                    //write the output file
                                    OutputStream fout = new FileOutputStream(unzipFile);
                                    try {
                                        while ((read = zis.read(data)) != -1) {
                                            fout.write(data, 0, read);
                                        }
                                        fout.flush();
                                    } finally {
                                        fout.close();
                                    }
                                } else {
                                    // Every other entry is placed relative to the app data folder;
                                    // for example "files/notes.txt" becomes
                                    // dbfolder/files/notes.txt.
                                    File unzipFile = new File(dbfolder + "/" + name);
                                    if (!isInsideFolder(unzipFile, dbfolder)) {
                                        zis.closeEntry();
                                        continue;
                                    }
                                    // Directory entries only create the folder and carry no data
                                    // to copy.
                                    if (zipentry.isDirectory()) {
                                        unzipFile.mkdirs();
                                        zis.closeEntry();
                                        continue;
                                    }
                                    System.out.println("Unzipping to " + unzipFile.getAbsolutePath());

                                    //create the directory
                                    File dir = new File(unzipFile.getParent());
                                    dir.mkdirs();

                                    //write the output file
                                    OutputStream fout = new FileOutputStream(unzipFile);
                                    try {
                                        while ((read = zis.read(data)) != -1) {
                                            fout.write(data, 0, read);
                                        }
                                        fout.flush();
                                    } finally {
                                        fout.close();
                                    }
                                }
                                zis.closeEntry();
                            }
                            zis.closeEntry();
                            zis.close();

                            fis.close();
                            // The success message appears only after every entry has been written;
                            // any exception jumps to a catch block instead.
                            uk.co.dralaza.mobile.application.Application.getDisplayManager().showInformation(uk.co.dralaza.mobile.application.Application.getText("APP_RESTORE_OK_MESSAGE"));

                        } catch (FileNotFoundException e) {
                            // FileNotFoundException extends IOException, so it must be caught
                            // first. It is raised when an output file cannot be created or opened,
                            // and it shows the no-backup message.
                            DisplayManager dm = uk.co.dralaza.mobile.application.Application.getDisplayManager();
                            dm.showInformation(uk.co.dralaza.mobile.application.Application.getText("APP_ERROR_RESTORE_NO_BACKUP"));
                            e.printStackTrace();
                        }
                        catch (IOException e) {
                            DisplayManager dm = uk.co.dralaza.mobile.application.Application.getDisplayManager();
                            // Any other read or write failure shows the general unable-to-restore
                            // message; files written before the failure stay in place.
                            dm.showInformation(uk.co.dralaza.mobile.application.Application.getText("APP_UNABLE_TO_RESTORE"));
                            e.printStackTrace();
                        } finally {
                            try {
                                // Closing zis also closes the underlying fis, and the descriptor
                                // is closed next, on both success and failure.
                                zis.close();
                                pfd.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            // Releases the opened Drive contents without committing any change to
                            // the Drive file.
                            result.getDriveContents().discard(googleApiClient);
                        }
                    }

                }
            };
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG,"in onActivityResult() - triggered on pressing Select");
        // Results are routed by request code: picker, connection resolution, or anything else.
        switch(requestCode) {
            case REQUEST_CODE_SELECT:
                // A cancelled or failed pick skips the prompt, but finish below still runs.
                if (resultCode == Activity.RESULT_OK) {
                    // The picker returns the chosen file's DriveId as a parcelable extra.
                    DriveId mSelectedFileDriveId =  (DriveId) data.getParcelableExtra(OpenFileActivityBuilder.EXTRA_RESPONSE_DRIVE_ID);
                    Log.i(TAG, "Selected folder's ID: " + mSelectedFileDriveId.encodeToString());
                    Log.i(TAG,"Selected folder's Resource ID: " + mSelectedFileDriveId.getResourceId());

                    // Declared final so that the prompt's listener can pass it to importfromfile.
                    final DriveFile restore  = mSelectedFileDriveId.asDriveFile() ;
                    restore.getMetadata(googleApiClient);
                // The restore starts only from this prompt's listener; nothing else calls
                // importfromfile.
                uk.co.dralaza.mobile.application.Application.getDisplayManager().showPrompt(uk.co.dralaza.mobile.application.Application.getText("COMMON_RESTORE_CONFIRM"),uk.co.dralaza.mobile.application.Application.getText("COMMON_OK"), uk.co.dralaza.mobile.application.Application.getText("COMMON_CANCEL"), new UserActionListener() {
                    @Override
                    public boolean isBusy() {
                        // The listener always reports itself as not busy.
                        return false;
                    }

                    @Override
                    public void userAction(UserAction event, UserActionSource source) {

                        // Only OK and CANCEL are handled; any other event does nothing.
                        if (event == DisplayManager.CONFIRMATION_OK) {

                            // After OK the timeline is: a 1 s sleep, then the busy indicator and
                            // the exit task 4 s later. The success message is shown by the unzip
                            // callback once it completes. The exit timer runs regardless of the
                            // unzip callback's outcome.
                            importfromfile(restore);

                            try {
                                Thread.sleep(1*1000) ;
                                uk.co.dralaza.mobile.application.Application.getDisplayManager().showBusy(uk.co.dralaza.mobile.application.Application.getText("COMMON_RESTORING")) ;

                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        WorkMobile.getApplication().runBusyTask("Exiting", 3);

                                    }
                                }, 4 *1000);

                            }
                            catch (InterruptedException e) {
                                // If the sleep is interrupted, the busy indicator and the exit
                                // timer are never scheduled. importfromfile has already run,
                                // though, so the unzip still proceeds.
                                DisplayManager dm = uk.co.dralaza.mobile.application.Application.getDisplayManager();
                                dm.showInformation(uk.co.dralaza.mobile.application.Application.getText("APP_UNABLE_TO_RESTORE"));
                                e.printStackTrace() ;
                        }

                        } else if (event == DisplayManager.CONFIRMATION_CANCEL) {
                            // Cancel only clears the dialogue; no Drive file is opened.
                            uk.co.dralaza.mobile.application.Application.getDisplayManager().clearDialogue();
                        }

                    }


                });

                }
                // Runs for every REQUEST_CODE_SELECT result, OK or not, closing this activity.
                finish();
                break;
            case REQUEST_CODE_RESOLUTION:
                if (resultCode == RESULT_OK) {
                    Log.i(TAG,"in onActivityResult() - resolving connection, connecting...");
                    // After a successful resolution the connection is retried, which leads back to
                    // onConnected or onConnectionFailed. If the resolution is not OK, nothing is
                    // retried.
                    googleApiClient.connect();
                }
                break;
            default:
                // Codes this class does not own go to the framework.
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        Log.i(TAG,"in onConnected() - we're connected, let's do the work in the background...");
        // Folders are listed so the user can navigate the Drive, and zip is the only file type
        // offered for selection.
        String[] mMimeType = new String[]{DriveFolder.MIME_TYPE, "application/zip"};

        // Building the picker intent needs a connected client, which is why it happens here and
        // not in onCreate.
        IntentSender intentSender = Drive.DriveApi.newOpenFileActivityBuilder().setMimeType(mMimeType).build(googleApiClient);

        try {
            // The user's choice returns to onActivityResult under REQUEST_CODE_SELECT.
            startIntentSenderForResult(intentSender, REQUEST_CODE_SELECT, null, 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            Log.i(TAG, "Unable to send intent", e);
        }

    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.i(TAG, "Connection failed - result: " + result.toString());
        // Without a resolution the error dialog is shown and no retry follows.
        if (!result.hasResolution()) {
            GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(), this, 0).show();
            return;
        }
        try {
            Log.i(TAG, "trying to resolve the Connection failed error...");
            // The resolution activity reports back under REQUEST_CODE_RESOLUTION, where a
            // successful result triggers a reconnect.
            result.startResolutionForResult(this, REQUEST_CODE_RESOLUTION);
        } catch (IntentSender.SendIntentException e) {
            Log.i(TAG, "Exception while starting resolution activity", e);
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // The cause is only turned into text for logging; any other value logs "Unknown", and
        // nothing reconnects here.
        String msg = "Unknown";
        if (cause == GoogleApiClient.ConnectionCallbacks.CAUSE_SERVICE_DISCONNECTED) {
            msg = "Service disconnected";
        } else if (cause == GoogleApiClient.ConnectionCallbacks.CAUSE_NETWORK_LOST) {
            msg = "Connection lost";
        }
        Log.i(TAG, "Connection suspended - Cause: " + msg);
    }

}
