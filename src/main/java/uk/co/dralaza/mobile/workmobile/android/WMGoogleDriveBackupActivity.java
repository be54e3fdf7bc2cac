/*
 * Backs up app data to a new Google Drive file as a zip archive. onResume builds the API client
 * once and connects it on every resume, and onConnected starts saveFiletoDrive. That method
 * requests new Drive contents and, on success, fills them on a worker thread with the internal
 * files directory, the external Movies directory, the esaySounds and shared_prefs folders, and
 * finally the database. The finished contents go back on the UI thread to the Drive create-file
 * screen. Its result, handled in onActivityResult, shows the outcome and closes the activity, and
 * onStop disconnects the client.
 */
package uk.co.dralaza.mobile.workmobile.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.MetadataChangeSet;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.microedition.rms.DataBaseOpener;

public class WMGoogleDriveBackupActivity extends Activity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    private static String FILE_EXTENSION = ".zip";
    /**
     * Request code for the Drive create-file screen; onActivityResult matches it.
     */
    private static final int REQUEST_CODE_CREATOR = 1;
    /**
     * Request code for the connection resolution screen. Its result is not handled directly, but
     * onResume connects again when the activity returns to the front.
     */
    private static final int REQUEST_CODE_RESOLUTION = 2;
    private static final String TAG = "Google Drive Activity";
    private final int BUFFER = 4096;
    private Calendar cal = null;
    private String currentDate = "";
    private String currentTime = "";
    public DriveFile file;
    private Application mApp;
    private Context mContext;
    private GoogleApiClient mGoogleApiClient;
    private DataBaseOpener opener;

    /**
     * Adds the esaySounds folder, which sits beside the files directory, to the zip. A folder is
     * added recursively, while a plain file becomes one entry named by its last path component. A
     * missing path is logged and skipped, so the rest of the backup goes on.
     */
    private void backgroundRecoding(ZipOutputStream zipOutputStream) {
        String suffix = "/esaySounds";
        StringBuilder sb = new StringBuilder();
        sb.append(getApplicationContext().getFilesDir().getParent());
        sb.append(suffix);
        String path = sb.toString();
        File file = new File(path);
        try {
            if (file.isDirectory()) {
                // Passing the parent's length keeps the folder's own name at the start of each
                // entry, such as "/esaySounds/x".
                zipSubFolder(zipOutputStream, file, file.getParent().length());
                return;
            }
            byte[] buffer = new byte[40960];
            // Copies in 40960-byte chunks until read returns -1.
            BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(path), 40960);
            zipOutputStream.putNextEntry(new ZipEntry(getLastPathComponent(path)));
            while (true) {
                int read = bufferedInputStream.read(buffer, 0, 40960);
                if (read != -1) {
                    zipOutputStream.write(buffer, 0, read);
                } else {
                    return;
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same scheme as backgroundRecoding, applied to the app's external Movies directory.
     */
    private void createMediaZip(ZipOutputStream zipOutputStream) {
        String path = getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_MOVIES).getPath();
        File file = new File(path);
        try {
            if (file.isDirectory()) {
                zipSubFolder(zipOutputStream, file, file.getParent().length());
                return;
            }
            byte[] buffer = new byte[40960];
            BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(path), 40960);
            zipOutputStream.putNextEntry(new ZipEntry(getLastPathComponent(path)));
            while (true) {
                int read = bufferedInputStream.read(buffer, 0, 40960);
                if (read != -1) {
                    zipOutputStream.write(buffer, 0, read);
                } else {
                    return;
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the text after the last slash; for example "a/b/c.zip" gives "c.zip". A path of only
     * slashes splits to an empty array and gives "".
     */
    private String getLastPathComponent(String path) {
        String[] split = path.split("/");
        return split.length == 0 ? "" : split[split.length - 1];
    }

    /**
     * Builds the backup name and starts the asynchronous Drive contents request; all further work
     * runs in the callbacks below.
     */
    private void saveFiletoDrive() {
        StringBuilder sb = new StringBuilder();
        // kk gives hours 1 to 24, so the name follows BRAND_NAME text + "_" + yyyy-MM-dd_kk:mm:ss
        // + ".zip".
        sb.append(new SimpleDateFormat("yyyy-MM-dd_kk:mm:ss").format(Calendar.getInstance().getTime()));
        sb.append("");
        this.currentDate = sb.toString();
        StringBuilder nameBuilder = new StringBuilder();
        nameBuilder.append(uk.co.dralaza.mobile.application.Application.getText("BRAND_NAME"));
        nameBuilder.append("_");
        nameBuilder.append(this.currentDate);
        nameBuilder.append(FILE_EXTENSION);
        final String fileName = nameBuilder.toString();
        // The internal files directory is the first source; it is captured as final so the
        // callback and the thread can read it.
        final String path = getApplicationContext().getFilesDir().getPath();
        Drive.DriveApi.newDriveContents(this.mGoogleApiClient).setResultCallback(new ResultCallback<DriveApi.DriveContentsResult>() {
            @Override
            public void onResult(final DriveApi.DriveContentsResult driveContentsResult) {
                // On failure the user sees the loading error and no zip is built.
                if (!driveContentsResult.getStatus().isSuccess()) {
                    Log.i(TAG, "Failed to create new Drive backup.");
                    uk.co.dralaza.mobile.application.Application.getDisplayManager()
                            .showInformation(uk.co.dralaza.mobile.application.Application.getText("APP_ERROR_LOADING_GOOGLE_DRIVE"));
                    return;
                }
                Log.i(TAG, "Backup to drive started.");
                // The zip is written on a separate thread, so reading and compressing the files
                // does not run inside the result callback.
                new Thread(new Runnable() {
                @Override
                public void run() {
                try {
                    File file = new File(path);
                    // The zip wraps the Drive contents' output stream directly, so every entry
                    // lands in the new Drive file.
                    ZipOutputStream zipOutputStream = new ZipOutputStream(new BufferedOutputStream(driveContentsResult.getDriveContents().getOutputStream()));
                    String sourcePath = path;
                    // If the files path is not a directory, it is stored as one entry under its
                    // last path component.
                    if (!file.isDirectory()) {
                        byte[] buffer = new byte[4096];
                        BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(sourcePath), 4096);
                        zipOutputStream.putNextEntry(new ZipEntry(WMGoogleDriveBackupActivity.this.getLastPathComponent(path)));
                        while (true) {
                            int read = bufferedInputStream.read(buffer, 0, 4096);
                            if (read == -1) {
                                break;
                            }
                            zipOutputStream.write(buffer, 0, read);
                        }
                    } else {
                        WMGoogleDriveBackupActivity.this.zipSubFolder(zipOutputStream, file, file.getParent().length());
                    }
                    // The order matters because createDatabaseZip closes the zip stream after its
                    // entry, so it must be the last writer. The close below still ends the stream
                    // when the database copy fails before reaching its own close.
                    WMGoogleDriveBackupActivity.this.createMediaZip(zipOutputStream);
                    WMGoogleDriveBackupActivity.this.backgroundRecoding(zipOutputStream);
                    WMGoogleDriveBackupActivity.this.sharedFile(zipOutputStream);
                    WMGoogleDriveBackupActivity.this.createDatabaseZip(zipOutputStream);
                    zipOutputStream.close();
                    // The title is the generated name, and the MIME type marks the file as a zip.
                    final MetadataChangeSet build = new MetadataChangeSet.Builder().setTitle(fileName).setMimeType("application/zip").build();
                    // The create-file screen is opened from the UI thread with these contents and
                    // metadata; its result comes back under REQUEST_CODE_CREATOR.
                    WMGoogleDriveBackupActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                WMGoogleDriveBackupActivity.this.startIntentSenderForResult(Drive.DriveApi.newCreateFileActivityBuilder().setInitialMetadata(build).setInitialDriveContents(driveContentsResult.getDriveContents()).build(WMGoogleDriveBackupActivity.this.mGoogleApiClient), REQUEST_CODE_CREATOR, null, 0, 0, 0);
                            } catch (IntentSender.SendIntentException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                }
                }).start();
            }
        });
    }

    /**
     * Uses the same scheme for the shared_prefs folder beside the files directory, where the app's
     * SharedPreferences files are kept.
     */
    private void sharedFile(ZipOutputStream zipOutputStream) {
        String suffix = "/shared_prefs";
        StringBuilder sb = new StringBuilder();
        sb.append(getApplicationContext().getFilesDir().getParent());
        sb.append(suffix);
        String path = sb.toString();
        File file = new File(path);
        try {
            if (file.isDirectory()) {
                zipSubFolder(zipOutputStream, file, file.getParent().length());
                return;
            }
            byte[] buffer = new byte[40960];
            BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(path), 40960);
            zipOutputStream.putNextEntry(new ZipEntry(getLastPathComponent(path)));
            while (true) {
                int read = bufferedInputStream.read(buffer, 0, 40960);
                if (read != -1) {
                    zipOutputStream.write(buffer, 0, read);
                } else {
                    return;
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks the folder recursively and names each file's entry by its path with the first
     * basePathLength characters removed. For example, folder "/x/app/files" with base "/x/app" (6
     * characters) turns "/x/app/files/a.txt" into "/files/a.txt". Subfolders get no entries of
     * their own, and an empty folder adds nothing.
     */
    private void zipSubFolder(ZipOutputStream zipOutputStream, File folder, int basePathLength) {
        for (File child : folder.listFiles()) {
            // Before each child is handled, a fixed set of rList files for several activities
            // under two app data directories is deleted. A listed child that was already deleted
            // fails to open, and the catch below skips it.
            new File("/data/data/uk.co.dralaza.mobile.workmobile.android/files/rList-uk.co.dralaza.mobile.workmobile.android.MainActivity").delete();
            new File("/data/data/uk.co.dralaza.mobile.workmobile.android/files/rList-uk.co.dralaza.mobile.workmobile.android.camera.CameraActivity").delete();
            new File("/data/data/uk.co.dralaza.mobile.workmobile.android/files/rList-uk.co.dralaza.mobile.workmobile.android.NewPhotoAnnotateActivity").delete();
            new File("/data/data/uk.co.dralaza.mobile.workmobile.android/files/rList-uk.co.dralaza.mobile.workmobile.android.WMGoogleDriveBackupActivity").delete();
            new File("/data/data/uk.co.dralaza.mobile.field.android/files/rList-uk.co.dralaza.mobile.workmobile.android.MainActivity").delete();
            new File("/data/data/uk.co.dralaza.mobile.field.android/files/rList-uk.co.dralaza.mobile.workmobile.android.camera.CameraActivity").delete();
            new File("/data/data/uk.co.dralaza.mobile.field.android/files/rList-uk.co.dralaza.mobile.workmobile.android.NewPhotoAnnotateActivity").delete();
            if (child.isDirectory()) {
                zipSubFolder(zipOutputStream, child, basePathLength);
            } else {
                byte[] buffer = new byte[4096];
                String path = child.getPath();
                String entryName = path.substring(basePathLength);
                try {
                    // The input is closed in finally even if a write fails; the open entry is
                    // closed by the next putNextEntry or by closing the stream.
                    BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(path), 4096);
                    try {
                    zipOutputStream.putNextEntry(new ZipEntry(entryName));
                    while (true) {
                        int read = bufferedInputStream.read(buffer, 0, 4096);
                        if (read == -1) {
                            break;
                        }
                        zipOutputStream.write(buffer, 0, read);
                    }
                    } finally {
                        bufferedInputStream.close();
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Copies the database file into a single entry in 16384-byte chunks, then closes the entry and
     * the whole zip stream, so nothing can be added after it. The opener is built only to obtain
     * the database name.
     */
    public void createDatabaseZip(ZipOutputStream zipOutputStream) {
        DataBaseOpener dataBaseOpener = new DataBaseOpener(this.mApp);
        this.opener = dataBaseOpener;
        String dbPath = getApplicationContext().getDatabasePath(this.opener.getDatabaseName()).toString();
        File dbFile = new File(dbPath);
        try {
            FileInputStream fileInputStream = new FileInputStream(dbFile);
            try {
            // The entry name is the full database path, so unlike the folder entries it keeps the
            // complete directory chain.
            zipOutputStream.putNextEntry(new ZipEntry(dbPath));
            byte[] buffer = new byte[16384];
            while (true) {
                int read = fileInputStream.read(buffer);
                // read returns -1 at end of file, and 0 only for an empty buffer, so read <= 0
                // marks the end.
                if (read > 0) {
                    zipOutputStream.write(buffer, 0, read);
                } else {
                    zipOutputStream.closeEntry();
                    zipOutputStream.close();
                    fileInputStream.close();
                    return;
                }
            }
            } finally {
                // finally closes the input a second time after the early return; closing a
                // FileInputStream again does nothing.
                fileInputStream.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the create-file result is handled here. RESULT_OK (-1) shows a busy message and then,
     * 2000 ms later, the success message; any result code, cancel included, closes the activity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_CREATOR) {
            if (resultCode == -1) {
                try {
                    // The one-second sleep runs on the UI thread before the messages; if it is
                    // interrupted, the failure text is shown instead.
                    Thread.sleep(1000);
                    Log.i(TAG, "Backup successfully saved.");
                    uk.co.dralaza.mobile.application.Application.getDisplayManager()
                            .showBusy(uk.co.dralaza.mobile.application.Application.getText("COMMON_BACKING"));
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            uk.co.dralaza.mobile.application.Application.getDisplayManager()
                                    .showInformation(uk.co.dralaza.mobile.application.Application.getText("APP_BACKUP_DRIVE_OK_MESSAGE"));
                        }
                    }, 2000);
                } catch (InterruptedException e) {
                    uk.co.dralaza.mobile.application.Application.getDisplayManager()
                            .showInformation(uk.co.dralaza.mobile.application.Application.getText("APP_UNABLE_TO_BACKUP"));
                    e.printStackTrace();
                }
            }
            finish();
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.i(TAG, "API client connected.");
        saveFiletoDrive();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        StringBuilder sb = new StringBuilder();
        sb.append("GoogleApiClient connection failed: ");
        sb.append(connectionResult.toString());
        Log.i(TAG, sb.toString());
        if (!connectionResult.hasResolution()) {
            GoogleApiAvailability.getInstance().getErrorDialog(this, connectionResult.getErrorCode(), 0).show();
            return;
        }
        try {
            connectionResult.startResolutionForResult(this, REQUEST_CODE_RESOLUTION);
        } catch (IntentSender.SendIntentException e) {
            Log.e(TAG, "Exception while starting resolution activity", e);
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.i(TAG, "GoogleApiClient connection suspended");
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The client is built once per instance with the Drive file scope, while connect() runs on
        // every resume.
        if (this.mGoogleApiClient == null) {
            this.mGoogleApiClient = new GoogleApiClient.Builder(this).addApi(Drive.API).addScope(Drive.SCOPE_FILE).addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
        }
        this.mGoogleApiClient.connect();
    }

    @Override
    protected void onStop() {
        // Disconnecting here pairs with the connect in onResume.
        super.onStop();
        GoogleApiClient googleApiClient = this.mGoogleApiClient;
        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }
    }
}
