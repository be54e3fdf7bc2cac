/*
 * Asks the user to confirm a backup and then writes it to a zip file in the public Downloads
 * folder. The constructor chooses the context for dialogs and turns off the display manager's
 * keyboard block. doBackup creates a WMBackupOperation and names the file from the current time.
 * It then shows a Save/Cancel dialog, or an error message if the storage directory can't be found
 * or made. Save runs the backup and, only if it succeeds, shows a busy indicator followed two
 * seconds later by a success message.
 */
package uk.co.dralaza.mobile.workmobile.ui.android;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.view.ContextThemeWrapper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import uk.co.dralaza.mobile.workmobile.android.ApplicationWrapper;
import uk.co.dralaza.mobile.workmobile.backup.WMBackup;

/**
 * Android Backup Dialog
 * 
 */
public class WMBackupDialogAnd extends WMBackup {

    // Backup file extension
    private static String FILE_EXTENSION = ".zip";
	private Application mApp;
	
	// Handle backup operation
	private WMBackupOperation wmBackupOperation;
	
	// Backup timestamp
	String backupTimestamp = "";

	/**
	 * Used as the AlertDialog context in doBackup.
	 */
	private final Context dialogContext;

    private final ApplicationWrapper app;
	/**
	 * Constructor
	 * 
	 * @param app
	 */
	public WMBackupDialogAnd(ApplicationWrapper app) {
        this.app = app;
        // On API level 10 or lower the activity is wrapped in the platform dialog theme; on newer
        // levels the activity is used directly.
        if (Build.VERSION.SDK_INT <= 10)
            dialogContext = new ContextThemeWrapper(app.getMainActivity(), android.R.style.Theme_Dialog);
        else
            dialogContext = app.getMainActivity();

        // Turn off the block keyboard
		uk.co.dralaza.mobile.ui.DisplayManager.setUltimateBlockKeyboard(false);
	}

	/*
	 * this method is used to active Backup Dialog
	 */
	@Override
	public void doBackup() {

		// A new operation object is created on every call, so no backup state carries over between
		// calls.
		wmBackupOperation = new WMBackupOperation(app, this.mApp);
		uk.co.dralaza.mobile.ui.MainMenuScreen.isBackingUpOrRestoring = true;

		// The pattern gives eight digits: two each for month, day, hour (1 to 24) and minute. Two
		// backups started in the same minute get the same file name.
		SimpleDateFormat df = new SimpleDateFormat("MMddkkmm");
		backupTimestamp = df.format(Calendar.getInstance().getTime());
      	
		String directoryName = String.valueOf(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)) + File.separator + File.separator;
        File destFile = new File(Environment.getExternalStorageDirectory() + File.separator);

        // The directory either already exists or is created here. If neither works, the else
        // branch shows the unable-to-backup message and no dialog appears.
        if ((destFile.exists()) || (destFile.mkdirs())) {

            final String FILENAME = "WorkMobile" + backupTimestamp + FILE_EXTENSION;
            final String backupFileName = directoryName + FILENAME;

            // Ask user for confirmation
            AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
            builder.setTitle("Backup");
            builder.setMessage(uk.co.dralaza.mobile.application.Application.getText("COMMON_BACKUP_CONFIRM_MESSAGE") + "\nDownloads//" + FILENAME);
            builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // The backup runs synchronously inside the click handler. If it returns false,
                    // no busy indicator or success message is shown.
                    if (!wmBackupOperation.backupEverything(backupFileName)) return;

                    uk.co.dralaza.mobile.application.Application.getDisplayManager().showBusy(uk.co.dralaza.mobile.application.Application.getText("COMMON_BACKING"));

                    final Handler handler = new Handler();
                    // The success message is posted 2000 ms after the busy indicator, on the
                    // looper of the thread that handles the click.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            uk.co.dralaza.mobile.application.Application.getDisplayManager().showInformation(uk.co.dralaza.mobile.application.Application.getText("APP_BACKUP_OK_MESSAGE"));
                        }
                    }, 2000);
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    dialog.cancel();
                }
            });
            builder.show();
        }
        else {

            uk.co.dralaza.mobile.application.Application.getDisplayManager().showInformation(uk.co.dralaza.mobile.application.Application.getText("APP_UNABLE_BACKUP_DIRECTORY"));
        }
	}
}
