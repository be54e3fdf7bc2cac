/*
 * Loads branding images as Android Bitmaps. Default images come from raw app resources and are
 * identified by their resource id written as a string, while custom images are decoded from media
 * bytes looked up by muid. Construction registers the menu header default together with its pixel
 * size, and loadDefaultImage later parses that id string back into an int to reload the bitmap.
 */
package uk.co.dralaza.mobile.workmobile.ui.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.dataaccess.DataAccessException;
import uk.co.dralaza.mobile.ui.MediaManager;
import uk.co.dralaza.mobile.workmobile.WorkMobile;
import uk.co.dralaza.mobile.workmobile.android.ApplicationWrapper;
import uk.co.dralaza.mobile.workmobile.android.R;

public final class BrandingManager extends uk.co.dralaza.mobile.workmobile.BrandingManager
{
  private final ApplicationWrapper appWrapper;


  public BrandingManager(ApplicationWrapper appWrapper, MediaManager mediaManager)
  {
    super(mediaManager);

    this.appWrapper = appWrapper;

    // This runs after appWrapper is assigned, because initImages returns without loading anything
    // while appWrapper is null.
    initImages();
  }

  private void initDefaultImage(uk.co.dralaza.mobile.workmobile.BrandingManager.ImageBrandingSettingType setting, int resourceId)
  {
    Bitmap bitmap = loadResourceAsBitmap(resourceId);
    if(bitmap == null)
    {
      // decodeStream returns null for undecodable data, so a bad default resource fails fast here
      // instead of registering a missing image.
      throw new IllegalStateException("Couldn't load default branding image resource: " + resourceId);
    }

    // The resource id is stored as its decimal string, which loadDefaultImage turns back into the
    // int id.
    uk.co.dralaza.mobile.workmobile.BrandingManager.registerImageSetting (setting, Integer.toString(resourceId), bitmap.getWidth(), bitmap.getHeight());
  }

  private Bitmap loadResourceAsBitmap(int resourceId)
  {
    InputStream stream = appWrapper.getApplication ().getResources ().openRawResource(resourceId);
    try
    {
      return BitmapFactory.decodeStream(stream);
    }
    finally
    {
      try
      {
        stream.close();
      }
      catch (IOException e)
      {
        // The bitmap is already decoded, so a failed close is ignored
      }
    }
  }

  @Override
  protected void initImages()
  {
    if(this.appWrapper == null)
    {
      // Nothing to load without an application wrapper
      return;
    }

    initDefaultImage(uk.co.dralaza.mobile.workmobile.BrandingManager.IMAGE_MENU_HEADER, R.drawable.splash_small);
  }

  @Override
  protected Object loadCustomImage(String muid)
  {
    Bitmap bitmap = null;
    
    try
    {
      byte[] data = WorkMobile.getApplication().getMediaManager().getData(muid).getData();
      // With no bytes the bitmap stays null, and a data access failure is logged and also yields
      // null.
      if (data != null)
        bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
    }
    catch (DataAccessException e)
    {
      Application.log (900, "Failed to load custom branded image, muid: \"" + muid + "\"", e);
    }

    return bitmap;
  }

  @Override
  protected Object loadDefaultImage(String filename)
  {
    try
    {
      // A filename that is not a number means it was not registered by initDefaultImage, so it is
      // treated as an illegal state.
      int resourceId = Integer.parseInt(filename);
      return loadResourceAsBitmap(resourceId);
    }
    catch (NumberFormatException e)
    {
      throw new IllegalStateException("Can't parse resource id as an int: \"" + filename + "\"");
    }
  }
}
