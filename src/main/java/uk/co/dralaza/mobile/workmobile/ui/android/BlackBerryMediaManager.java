/*
 * Keeps media bytes as plain files in the public Downloads directory instead of the activity's
 * private files, using the same storage names as the parent. Reads and writes skip the parent's
 * encryption and low-memory handling. getFileUri exposes the same path as a file URI.
 */
package uk.co.dralaza.mobile.workmobile.ui.android;

import android.net.Uri;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import uk.co.dralaza.mobile.dataaccess.DataAccessException;
import uk.co.dralaza.mobile.ui.MediaData;
import uk.co.dralaza.mobile.ui.MediaPersistenceHelper;

public class BlackBerryMediaManager extends AndroidMediaManager
{
  /**
   * The directory is resolved once, when the instance is created.
   */
  private final String BLACKBERRY_PLAYBOOK_STORAGE_DIRECTORY =
      Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();

  public BlackBerryMediaManager(MediaPersistenceHelper mediaPersistenceHelper)
  {
    super(mediaPersistenceHelper);
  }

  @Override
  protected byte[] readStoredData (MediaData data) throws DataAccessException
  {
    try
    {
      // A missing file surfaces as a DataAccessException from the outer catch.
      FileInputStream is =
          new FileInputStream(new File(BLACKBERRY_PLAYBOOK_STORAGE_DIRECTORY + File.separator + getStorageName(data)));

      try
      {
        byte[] data2 = new byte[16384];
        int read;
        ByteArrayOutputStream bufferStream = new ByteArrayOutputStream ();

        // Reads 16384-byte chunks until end of stream and joins them into one array.
        while ((read = is.read (data2, 0, 16384)) != -1)
        {
          bufferStream.write (data2, 0, read);
        }

        return bufferStream.toByteArray ();
      }
      catch (IOException e)
      {
        throw new DataAccessException(e);
      }
      finally
      {
        try
        {
          // A failed close is ignored, because the bytes have already been read or an error is
          // already propagating.
          is.close();
        }
        catch (IOException e)
        {
          // Ignore
        }
      }
    }
    catch (FileNotFoundException e)
    {
      throw new DataAccessException(e);
    }
  }

  @Override
  protected void writeStoredData (MediaData data) throws DataAccessException
  {
    try
    {
      // Opening the stream without append replaces any existing file of the same name.
      FileOutputStream os = new FileOutputStream(BLACKBERRY_PLAYBOOK_STORAGE_DIRECTORY + File.separator + getStorageName(data));

      try
      {
        os.write (data.getData());
      }
      catch (IOException e)
      {
        throw new DataAccessException (e);
      }
      finally
      {
        try
        {
          os.close();
        }
        catch (IOException e)
        {
          // Ignore
        }
      }
    }
    catch (FileNotFoundException e)
    {
      throw new DataAccessException(e);
    }
  }

  public Uri getFileUri (MediaData data)
  {
    File file = new File(BLACKBERRY_PLAYBOOK_STORAGE_DIRECTORY + File.separator + getStorageName(data));

    if (!file.exists())
    {
      // convertLegacyData calls saveData, which uses this class's writeStoredData, so the file is
      // written to the Downloads path before the URI is built; a failure is only logged.
      convertLegacyData(data);
    }

    return Uri.fromFile(file);
  }
}
