package uk.co.dralaza.mobile.workmobile.ui.android;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.microedition.rms.DataBaseOpener;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.workmobile.android.ApplicationWrapper;

/**
 * Writes the backup zip that WMRestoreOperationAnd.unzipFiles reads back, laid out as
 * WMGoogleDriveBackupActivity lays out its Drive backups: the files, shared_prefs and esaySounds
 * folders of the app data folder under "/files/...", "/shared_prefs/..." and "/esaySounds/...",
 * the external Movies folder under "/Movies/..." and the database under its full path.
 */
public class WMBackupOperation {

    private Context mContext;
	private android.app.Application mApp;
	private DataBaseOpener opener;

	public WMBackupOperation(ApplicationWrapper app, android.app.Application mApp) {
		this.mApp = mApp;
		this.mContext = app.getMainActivity().getApplicationContext();
	}

	/**
	 * Missing folders and files are left out. A failure is logged and shown, the partial zip is
	 * left as it is, and false is returned.
	 */
	public boolean backupEverything(String backupFileName)
	{
		final String dataDirectory = mContext.getFilesDir().getParent();
		opener = new DataBaseOpener(mApp);
		String databaseFileName = mContext.getDatabasePath(opener.getDatabaseName()).toString();
		File moviesDirectory = mContext.getExternalFilesDir(Environment.DIRECTORY_MOVIES);

		try
		{
			File backupFile = new File(backupFileName);
			backupFile.getParentFile().mkdirs();
			ZipOutputStream zipOutputStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(backupFile)));
			try
			{
				// Names keep the folder, e.g. "/files/a.txt", because the data folder's path is cut off.
				zipFolder(zipOutputStream, mContext.getFilesDir(), dataDirectory.length());
				if (moviesDirectory != null)
				{
					zipFolder(zipOutputStream, moviesDirectory, moviesDirectory.getParent().length());
				}
				zipFolder(zipOutputStream, new File(dataDirectory, "esaySounds"), dataDirectory.length());
				zipFolder(zipOutputStream, new File(dataDirectory, "shared_prefs"), dataDirectory.length());
				// The restore recognises the database entry by its full path.
				zipFile(zipOutputStream, new File(databaseFileName), databaseFileName);
			}
			finally
			{
				zipOutputStream.close();
			}
			Application.log(800, "Backup written to: " + backupFileName);
			return true;
		}
		catch (IOException e)
		{
			Application.log(1000, "Failed to write backup: " + backupFileName, e);
			Application.getDisplayManager().showInformation(Application.getText("APP_UNABLE_TO_BACKUP"));
			return false;
		}
	}

	/**
	 * Adds every file below folder, named by its path less the first basePathLength characters.
	 */
	private void zipFolder(ZipOutputStream zipOutputStream, File folder, int basePathLength) throws IOException
	{
		File[] children = folder.listFiles();
		if (children == null)
		{
			return;
		}
		for (int i = 0; i < children.length; i++)
		{
			if (children[i].isDirectory())
			{
				zipFolder(zipOutputStream, children[i], basePathLength);
			}
			else
			{
				zipFile(zipOutputStream, children[i], children[i].getPath().substring(basePathLength));
			}
		}
	}

	private void zipFile(ZipOutputStream zipOutputStream, File file, String entryName) throws IOException
	{
		if (!file.isFile())
		{
			return;
		}
		InputStream in = new FileInputStream(file);
		try
		{
			zipOutputStream.putNextEntry(new ZipEntry(entryName));
			byte[] buffer = new byte[1024 * 40];
			int count;
			while ((count = in.read(buffer)) != -1)
			{
				zipOutputStream.write(buffer, 0, count);
			}
			zipOutputStream.closeEntry();
		}
		finally
		{
			in.close();
		}
	}
}
