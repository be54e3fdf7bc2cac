/*
 * Unpacks a zip backup stream into the app's storage and routes each entry by its name. An entry
 * whose name equals the database file's full path is written to that path. Entries starting with
 * /Movies go under the parent of the external movies folder, and all other entries go under the
 * parent of the internal files folder. Each movies or general target is checked with
 * ensureInsideDirectory before any directory or file is created for it. After a full pass the
 * method shows a busy message, then an information message at one second, then runs an exit task
 * at five seconds; an IO failure shows a message instead.
 */
package uk.co.dralaza.mobile.workmobile.ui.android;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.microedition.rms.DataBaseOpener;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.workmobile.WorkMobile;
import uk.co.dralaza.mobile.workmobile.android.ApplicationWrapper;

public class WMRestoreOperationAnd {

    private Context mContext;
	private android.app.Application mApp;
	/**
	 * Set again on each unzipFiles call; it is only used to find the database name.
	 */
	private DataBaseOpener opener;

	public WMRestoreOperationAnd(ApplicationWrapper app, android.app.Application mApp) {
		this.mApp = mApp;
		this.mContext = app.getMainActivity().getApplicationContext();

	}

	/**
	 * Both paths are resolved canonically, so '..' segments and symbolic links are followed. The
	 * target passes only if it equals the base or lies under it. The separator is appended before
	 * the prefix test so that a sibling such as /d/files2 does not pass for base /d/files.
	 * Example: base /d/files with entry ../x resolves to /d/x and throws.
	 */
	private static void ensureInsideDirectory(File baseDir, File target, String entryName) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		if (!targetPath.equals(basePath) && !targetPath.startsWith(basePath + File.separator)) {
			throw new IOException("Zip entry is outside the target directory: " + entryName);
		}
	}

	
	public void unzipFiles(InputStream zis)
    {
	
    	//****************************************
    	//*** Establish where to place the files *******
    	//****************************************
    	//*** Work out where documents and database live ****  
    	//****************************************
        final String filesDirectory = mContext.getFilesDir().getParent() ;
        
        opener = new DataBaseOpener(mApp);
        String schemaName		= opener.getDatabaseName();
        // Absolute path of the database file; the first branch below matches an entry only when
        // its name is exactly this string.
        String databaseFileName = mContext.getDatabasePath(schemaName).toString();
        // Parent of the external movies folder. An entry /Movies/a.mp4 is appended after a '/',
        // and File collapses the double slash, giving <parent>/Movies/a.mp4.
        String moviesDirectory = mContext.getExternalFilesDir(Environment.DIRECTORY_MOVIES).getParent() ;
   
        File isFAsAfile = new File(filesDirectory);
		if (!isFAsAfile.exists()) {
			isFAsAfile.mkdirs();
    	}
        
		int count;
		// 40 KB copy buffer shared by the movies and general branches.
		byte data[] = new byte[1024 * 40];
		try
		{
			ZipInputStream zipInputStream = new ZipInputStream(zis);
			ZipEntry zipEntry;
			// getNextEntry places the stream at the start of that entry's data, and read returns
			// -1 at the end of the current entry, so each copy loop writes exactly one entry.
			while ((zipEntry = zipInputStream.getNextEntry()) != null) {
				String zName = zipEntry.getName();
				if (zipEntry.getName().equals(databaseFileName))
				{
					File f = new File(databaseFileName);   	
			    	Application.log(800, "unzipping database file to: "+f.getAbsolutePath());
			    	File stAsAfile1 = new File(f.getParent());
					stAsAfile1.mkdirs();
					
					OutputStream fos = new FileOutputStream(f);
					int sum;
					byte[] buf = new byte[1024 * 40];
					// The finally closes the output file even when a read fails; the exception
					// still reaches the outer catch.
					try {
						while ((sum = zipInputStream.read(buf)) != -1) 
						{
							fos.write(buf, 0, sum);
						}
					} finally {
						fos.close();
					}
				}
				else if(zipEntry.getName().startsWith("/Movies"))
				{
					FileOutputStream fout = null;
					File f = new File(moviesDirectory+"/"+zName);
					// The containment check runs before mkdirs and before the file is opened, so a
					// rejected entry creates nothing on disk.
					ensureInsideDirectory(new File(moviesDirectory), f, zName);
					Application.log(800, "unzipping file to movies directory: "+f.getAbsolutePath());
					File mkdir = new File(f.getParent());
					mkdir.mkdirs();
					fout = new FileOutputStream(f);
					try {
						while ((count = zipInputStream.read(data)) != -1) {
							fout.write(data, 0, count);
						}
					} finally {
						fout.close();
					}
				}
				else
				{
					FileOutputStream fout = null;
			    	File f = new File(filesDirectory+"/"+zName);
			    	ensureInsideDirectory(isFAsAfile, f, zName);
					if (zipEntry.isDirectory())
					{
						// Directory entries are only created. closeEntry is called before continue
						// because continue skips the closeEntry at the bottom of the loop.
						f.mkdirs();
						zipInputStream.closeEntry();
						continue;
					}
			    	Application.log(800, "unzipping file to movies directory: "+f.getAbsolutePath());
			    	File mkdir = new File(f.getParent());
					mkdir.mkdirs();
					fout = new FileOutputStream(f);
					try {
						while ((count = zipInputStream.read(data)) != -1) 
						{
							fout.write(data, 0, count);
						}
					} finally {
						fout.close();
					}
				}
				zipInputStream.closeEntry();
			}
			zipInputStream.closeEntry(); 
			zipInputStream.close();
			// new Handler() binds to the calling thread's Looper, so this method must run on a
			// thread that has one.
			Application.getDisplayManager().showBusy(Application.getText("COMMON_RESTORING"));
		    	new Handler().postDelayed(new Runnable()
		    	{
		    		public void run() {
		    			Application.getDisplayManager().showInformation(Application.getText("APP_RESTORE_OK_MESSAGE"));
		    		}
		    	}, 1000);

		    	new Handler().postDelayed(new Runnable()
		    	{
		    		public void run() {
		    			// Runs five seconds after the start, four seconds after the success
		    			// message is shown.
		    			WorkMobile.getApplication().runBusyTask("Exiting",3);
		    		}
		    	}, 5000);	            
			}catch(FileNotFoundException e)
			{ 
				Application.getDisplayManager().showInformation(Application.getText("APP_NO_FILE_TO_RESTORE"));
				e.printStackTrace();
			}catch(IOException e)
			{ 
				Application.getDisplayManager().showInformation(Application.getText("APP_UNABLE_TO_RESTORE"));
				e.printStackTrace();
			}
		}
	
}
