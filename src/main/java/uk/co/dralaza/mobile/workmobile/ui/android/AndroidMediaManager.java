package uk.co.dralaza.mobile.workmobile.ui.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.NoSuchElementException;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.application.ApplicationException;
import uk.co.dralaza.mobile.dataaccess.DataAccessException;
import uk.co.dralaza.mobile.ui.MediaData;
import uk.co.dralaza.mobile.ui.MediaManager;
import uk.co.dralaza.mobile.ui.MediaPersistenceHelper;
import uk.co.dralaza.mobile.workmobile.WorkMobile;
import uk.co.dralaza.mobile.workmobile.android.ApplicationWrapper;
import uk.co.dralaza.mobile.workmobile.ui.android.components.PhotoPeer;

/**
 * Media manager which stores the binary media data in files of the main
 * activity, while the metadata is kept by the MediaManager super class.
 */
public class AndroidMediaManager extends MediaManager
{
  /**
   * Public and mutable. While true, reads and writes skip the cryptographic provider for all media
   * types.
   */
  public static boolean neverUseEncryptionForMedia = true;
  protected final Activity activity;
  
  /**
   * Kept so getData can tell whether a low-memory dialog is already on screen.
   */
  AlertDialog outOfMemoryDialog ;
  /**
   * Constructor used to instantiate an instance of this class using a given
   * MediaPersistenceHelper to manage media meta data.
   *
   * @param mediaPersistenceHelper
   */
  public AndroidMediaManager(MediaPersistenceHelper mediaPersistenceHelper)
  {
    super (mediaPersistenceHelper);
    this.activity = ((ApplicationWrapper)Application.getHost()).getMainActivity();
  }

  /**
   * saveData writes the bytes to a file and stores the metadata without them. Failures are only
   * logged, so the caller carries on.
   */
  protected void convertLegacyData(MediaData data)
  {
    try
    {
      saveData(data);
    }
    catch (DataAccessException e)
    {
      Application.log(900, "Failed to convert old MediaData to new storage system.", e);
    }
  }

  /**
   * Convert the muid format into a file name.
   *
   * @param data
   * @return the file name to use when storing on disk
   */
  protected String getStorageName(MediaData data)
  {
    // If the MUID has no dot, the filename's extension is added. For example, MUID "abc" with
    // filename "photo.jpg" gives "abc.jpg". A MUID that has a dot is used unchanged.
    String muid = data.getMuid();


    // Append the filename's extension if the MUID has none.
    if(muid.lastIndexOf('.') == -1)
    {
      String filename = data.getFilename();

      int dot = filename.lastIndexOf('.');
      if(dot != -1)
        muid += filename.substring(dot);
    }
    return muid;
  }

  /**
   * Method used to get the serialised byte[] representation of
   * an instance of the MediaData, read from a file stored on disk.
   *
   * This method simply reads the contents of a file (using the
   * file name according to the given MediaData object) and returns
   * the data (eventually) as a byte[].
   *
   * The contents are decrypted unless the media is a blob or
   * encryption is disabled by neverUseEncryptionForMedia.
   *
   * @param data
   * @return the stored bytes, or null if memory ran out
   * @throws uk.co.dralaza.mobile.dataaccess.DataAccessException
   */
  protected byte[] readStoredData(MediaData data) throws DataAccessException
  {
    // Smaller read buffer on pre-Honeycomb devices
    int MEDIA_BUFFER_SIZE = 16284;
    if(Build.VERSION.SDK_INT < 11)
    	MEDIA_BUFFER_SIZE = 8142;
    
    String storageName = getStorageName(data);
    

    try
    {
      InputStream is;
	    is = activity.openFileInput (storageName);
     
      // Very small buffer for files over 100K on pre-Honeycomb devices
      if(Build.VERSION.SDK_INT < 11 && is.available() > (1024*100))
    	  MEDIA_BUFFER_SIZE = 10;

      // No decrypting on blobs
      if (data.getMediaType () != 4 && !neverUseEncryptionForMedia)
        is = Application.getCryptographicProvider().openInputStream (is);

      try
      {
        // The buffer size only sets the chunk size; the returned bytes are the whole file either
        // way.
        byte[] data2 = new byte[MEDIA_BUFFER_SIZE];
        int read;
        ByteArrayOutputStream bufferStream = new ByteArrayOutputStream ();

        while ((read = is.read (data2, 0, MEDIA_BUFFER_SIZE)) != -1)
        {
          bufferStream.write (data2, 0, read);
        }

        byte[] bytes = bufferStream.toByteArray ();
        bufferStream.close ();
        return bytes;
      }
      finally
      {
        is.close ();
      }
    }
    catch (IOException e)
    {
      throw new DataAccessException (e);
    }
    catch(OutOfMemoryError e)
    {    	
    	// Logs, tells the user and starts the exit task, then falls through to return null.
    	// Callers must handle a null result.
    	Application.log(1000, "in out of memory exception ");
    	Application.getDisplayManager().showInformation("Out of memory occured ");
    	WorkMobile.getApplication().runBusyTask("Exiting", 3);
    	
    	
    }
    catch (Exception e)
    {
    	// Every other failure becomes an ApplicationException. The message is shown only when it
    	// is non-empty.
    	if(e.getMessage() != null && e.getMessage().length() > 0)
    		Application.getDisplayManager().showInformation("Media Error "+ e.getMessage());
    	throw new ApplicationException("Problem reading media (e.g. photo) data from disk - please check form");
    }
  	
	return null;
    
  }

  /**
   * This method is used to write out the contents of an instance of the
   * MediaData class to disk - using a file name based on a combination of
   * the muid and filename accessor methods of the MediaData object.
   *
   * The data is encrypted prior to storage unless the media is a blob or
   * encryption is disabled by neverUseEncryptionForMedia.
   * 
   * @param data
   * @throws uk.co.dralaza.mobile.dataaccess.DataAccessException
   */
  @SuppressLint("WorldReadableFiles")
protected void writeStoredData(MediaData data) throws DataAccessException
  {
    byte[] bytes = data.getData();
    String storageName = getStorageName(data);

    try
    {
      OutputStream os;
      // Type 4 is appended to any existing file and never encrypted. Other types replace the file.
      if(data.getMediaType() == 4)
      {
        os = activity.openFileOutput(storageName, Context.MODE_APPEND);
      }
      else
      {
        os = activity.openFileOutput (storageName, Context.MODE_PRIVATE);
        if (!neverUseEncryptionForMedia)
          os = Application.getCryptographicProvider().openOutputStream (os);
      }

      try
      {
        os.write (bytes);
        
        // Remember the name of the last written file
        PhotoPeer.lastSavedFilename = storageName;
      }
      finally
      {
        os.close ();
      }
    }
    catch (IOException e)
    {
      throw new DataAccessException (e);
    }
  }

  @Override
  public MediaData getData(String muid) throws DataAccessException
  {
    final MediaData data = super.getData(muid);
    // Bytes held in the metadata mean legacy storage. They are moved to a file, and the returned
    // object keeps its bytes.
    if(data.getData().length > 0)
    {
      // This may be some legacy data from RMS on a BlackBerry device.
      // So let's re-save to the new storage system.
      convertLegacyData(data);
    }
    else
    {
    	// When memory is low, the dialog is posted to the UI thread and data is returned at once
    	// without bytes. Only Cancel loads the bytes, into this same object, later on.
    	if(ApplicationWrapper.instance.getMainActivity().checkMemory()){  // Low on memory: ask the user before reading the file
			if (outOfMemoryDialog!=null && outOfMemoryDialog.isShowing()) {// Don't show a second dialog while one is visible
				return data;
			}
			activity.runOnUiThread(new Runnable() {
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setMessage(" Out of Memory. Exit the app and re-login again");
					builder.setPositiveButton("Ok",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// The exit task starts 3000 ms after OK is pressed.
									new Handler().postDelayed(new Runnable() {

										@Override
										public void run() {
											WorkMobile.getApplication().runBusyTask("Exiting", 3);
										}
									}, 3000);

								}
							});
					builder.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Application.log(1000, "User pressed cancel option when out of memory message appeared ");
									try {
										// This may set null if memory runs out during the read.
										data.setData(readStoredData(data));
										dialog.dismiss();
									} catch (DataAccessException e) {
										Application.log(1000, "Problem reading media data from disk after out of memory message", e);
										Application.getDisplayManager().showInformation("Problem reading media (e.g. photo) data from disk - please check form");
										dialog.dismiss();
									}
								}
							});
					outOfMemoryDialog = builder.create();
					outOfMemoryDialog.show();
				}
			});
			
		} else {
			data.setData( readStoredData(data) );
		}    	 
   
    }
    return data;
  }

  /**
   * Return a File representing the actual storage on disk.
   */
  public File getFile(MediaData data)
  {
    // If the file is missing, legacy data is converted first. The same File path is returned
    // either way, whether or not the conversion wrote it.
    File file = activity.getFileStreamPath(getStorageName(data));
    if(!file.exists())
    {
      convertLegacyData(data);
    }
    return file;
  }

  @Override
  public void purgeData(String muid) throws DataAccessException
  {
    try
    {
      // The metadata is purged in the finally block, even when the lookup or the file delete
      // fails.
      MediaData data = super.getData(muid);
      activity.deleteFile(getStorageName (data));
    }
    catch(NoSuchElementException e)
    {
      Application.log (500, "Couldn't purge media item from filesystem since metadata couldn't " +
                                                 " be found! MUID=\"" + muid + "\"", e);
    }
    finally
    {
      super.purgeData (muid);
    }
  }

  @Override
  public void saveData(MediaData data) throws DataAccessException
  {
    // The file is written first, so a write failure leaves the metadata unsaved. A copy is stored
    // so the caller's object keeps its bytes.
    writeStoredData(data);
    MediaData persistableData = new MediaData(data.getMuid());
    persistableData.copyFrom(data);

    // Clear the binary data before storing the rest of the metadata
    persistableData.setData(null);
    super.saveData(persistableData);
  }
}
