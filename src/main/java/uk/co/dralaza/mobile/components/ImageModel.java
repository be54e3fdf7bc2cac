/*
 * Holds an image's MUID, background colour and alignment from its definition, and resolves the
 * picture bytes through the media manager. The MUID is always read, but colour and alignment are
 * read only outside a sync.
 */
package uk.co.dralaza.mobile.components;

import java.util.NoSuchElementException;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.dataaccess.DataAccessException;
import uk.co.dralaza.mobile.ui.MediaData;
import uk.co.dralaza.mobile.workmobile.WMSyncManager;
import uk.co.dralaza.mobile.workmobile.WorkMobile;

public final class ImageModel extends ComponentModel implements MediaConsumerComponent, ComponentWithHiddenProperty
{
    public static final int ALIGN_LEFT = 0;
    public static final int ALIGN_CENTRE = 1;
    public static final int ALIGN_RIGHT = 2;
    public static final int ID = 14;
    
    private String muid;            // MUID of the image data.
    private String backgroundColour;
    private int alignment; 
    
    public ImageModel(ComponentDefinition aDefinition)
    {
        super(aDefinition);
        TYPE_ID = ID;
        muid = aDefinition.getString("MUID"); 
    
        if (!WMSyncManager.isSyncing())
        {
            backgroundColour = aDefinition.getString("Bg");
            // A missing Align value defaults to 1, ALIGN_CENTRE.
            alignment = aDefinition.isValueDefined("Align")? aDefinition.getInt("Align") : 1;
        }
    }

    public int getAlignment()
    {
        return alignment;
    }
    
    public String getBackgroundColour()
    {
        return backgroundColour;
    }

    /**
     * Not cached: each call goes back to the media manager, and a missing or unreadable entry is
     * logged and gives null.
     */
    public MediaData getMediaData()
    {
        try
        {
            return WorkMobile.getApplication().getMediaManager().getData(muid);
        }
        catch (NoSuchElementException ex)
        {
            Application.log(900, "Failed to find ImagePeer data for MUID: " + muid, ex);
        }
        catch (DataAccessException ex)
        {
            Application.log(900, "Failed to load ImagePeer data for MUID: " + muid, ex);
        }
        
        return null;
    }

    public String getMuid()
    {
        return muid;
    }

    /**
     * Skips the first character and reads "RRGGBB": "#FF8000" gives {255, 128, 0}.
     * backgroundColour must be set and at least seven characters long, so a model built during a
     * sync cannot use this.
     */
    public final int[] getRGBColour()
    {
        int[] rgbValues = new int[3];
        
        // parse out two hex digits per channel
        rgbValues[0] = Integer.parseInt(this.backgroundColour.substring(1,3), 16);
        rgbValues[1] = Integer.parseInt(this.backgroundColour.substring(3,5), 16);
        rgbValues[2] = Integer.parseInt(this.backgroundColour.substring(5,7), 16);

        return rgbValues;
    }

    public void setMuid(String muid)
    {
        this.muid = muid;
    }    
}
