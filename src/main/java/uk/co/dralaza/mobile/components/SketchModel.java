/*
 * Models a sketch component whose image lives in a MediaComponentHelper owned by each instance,
 * while the stored value is only a Logical flag saying whether media exists. setMediaData, setMuid
 * and updateMediaData all record whether media was assigned before, change the helper, then call
 * mediaDataChanged, which pushes new button text to the button text listeners on the UI thread
 * when that assigned state flipped. setMuid also stamps the form field id, may rename a numeric
 * asset id to a generated jpg filename, and verifies the stored media, warning the user if that
 * fails.
 */
package uk.co.dralaza.mobile.components;

import java.util.Enumeration;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.components.events.ButtonTextListener;
import uk.co.dralaza.mobile.components.events.MediaDataListener;
import uk.co.dralaza.mobile.dataaccess.DateTime;
import uk.co.dralaza.mobile.dataaccess.Guid;
import uk.co.dralaza.mobile.ui.MediaData;
import uk.co.dralaza.mobile.utils.Strings;
import uk.co.dralaza.mobile.workmobile.WorkMobile;
import uk.co.dralaza.mobile.workmobile.evaluator.Logical;

public final class SketchModel extends SignatureModel
{
    //----------------------------------------------------------------------------------------------
    // Constants

    public static final int ID = 22;

    //----------------------------------------------------------------------------------------------
    // Data

    private final MediaComponentHelper mcHelper = new MediaComponentHelper(this);
    /**
     * When non-null, this MUID from the definition changes how getButtonText decides, and setMuid
     * will not let an empty value replace it.
     */
    private final String originalMuid;

    //----------------------------------------------------------------------------------------------
    // Constructors

    public SketchModel(ComponentDefinition definition)
    {
        super(definition);
        TYPE_ID = ID;
        originalMuid = definition.getString("MUID");
    }

    //----------------------------------------------------------------------------------------------
    // Methods

    public void copySketch()
    {
        // Re-saving the current bytes through updateMediaData with a null filename also refreshes
        // the Logical value and the button text.
        if (isMediaDataAssigned())
            updateMediaData(getMediaData().getData(), null);
    }

    @Override
    public void addMediaDataListener(MediaDataListener listener)
    {
    }

    @Override
    protected void clearValue()
    {
        // The stored value is reset to false before the helper's media is cleared.
        this.storeData(new Logical(false));
        if (mcHelper != null)
            mcHelper.clearData();
    }

    @Override
    public String getButtonText()
    {
        // Without a definition MUID the captured flag decides the text; with one, only assigned
        // helper media yields the drawn text.
        if (this.originalMuid == null)
            return (this.isDataCaptured() ? Application.getText("COMMON_SKETCH_DRAWN") : Application.getText("COMMON_SKETCH_DRAW"));
        else if (mcHelper.isDataAssigned())
            return Application.getText("COMMON_SKETCH_DRAWN");
        return Application.getText("COMMON_SKETCH_DRAW");
    }

    @Override
    public String getDefaultMuid()
    {
        return this.originalMuid;
    }

    @Override
    public String getJsValue()
    {
        // The image bytes are returned as Base64, or null when there is no media or it has no
        // bytes.
        MediaData mediaData = mcHelper.getMediaData();
        if (mediaData != null)
        {
            byte[] bytes = mediaData.getData();
            if (bytes != null)
                return Application.encodeBase64(bytes);
        }
        return null;
    }

    @Override
    public MediaComponentHelper getMcHelper()
    {
        return mcHelper;
    }

    @Override
    public MediaData getMediaData()
    {
        return mcHelper.getMediaData();
    }

    @Override
    public String getMuid()
    {
        // Under this platform combination the MUID is the stored data string rather than the
        // helper's.
        if (WorkMobile.isCn1WP8 && WorkMobile.wpOldArch)
            return getData();
        return mcHelper.getMuid();
    }

    @Override
    public boolean isMediaDataAssigned()
    {
        return mcHelper.isDataAssigned();
    }

    @Override
    public void mediaDataChanged(MediaData newMediaData, boolean wasAssignedBefore)
    {
        // Only a change in assignment state can change the button text, so listeners are notified
        // only then; the text is computed here and the listeners are walked on the UI thread.
        if (this.isMediaDataAssigned() != wasAssignedBefore)
        {
            final String buttonText = getButtonText();
            Application.getDisplayManager().runUITask(new Runnable()
            {
                public void run()
                {
                    Enumeration en = buttonTextListeners.elements();
                    while (en.hasMoreElements())
                        ((ButtonTextListener)en.nextElement()).onButtonTextChanged(buttonText);
                }
            });
        }
    }

    @Override
    public void removeMediaDataListener(MediaDataListener listener)
    {
    }

    @Override
    public void setMediaData(MediaData value)
    {
        // The old state is read before the helper changes so mediaDataChanged has something to
        // compare against.
        boolean wasAssigned = isMediaDataAssigned();
        mcHelper.setMediaData(value);
        mediaDataChanged(value, wasAssigned);
    }

    @Override
    public void setMuid(String value)
    {
        // An empty value is ignored when the definition supplies a MUID, keeping that default in
        // place.
        if ((value == null) || (value.length() == 0))
        {
            if ((this.originalMuid != null) && (this.originalMuid.length() > 0))
                return;
        }
        boolean wasAssigned = isMediaDataAssigned();
        mcHelper.setMuid(value);
        mediaDataChanged(mcHelper.getMediaData(), wasAssigned);
        // Media still carrying form field id -1 takes this component's id and is saved at once.
        if (mcHelper != null && mcHelper.getMediaData() != null
                && mcHelper.getMediaData().getFormFieldId() == -1)
        {
            mcHelper.getMediaData().setFormFieldId(getIdInt());
            mcHelper.saveMediaDataDirect();
        }
        if ((value != null) && (value.length() > 0))
        {
            // On iOS a value containing ".jpg" or any non-digit is not an asset number; elsewhere
            // parseInt decides and its exception is caught. So "123" becomes asset 123, "abc" is
            // rejected, and "0" parses but fails the greater-than-zero test.
            int assetId = -1;
            boolean isAssetNumber = true;
            try
            {
                // On iOS only a purely numeric value is treated as an asset number
                if (WorkMobile.isCn1IOS && (value.indexOf(".jpg") != -1))
                {
                    isAssetNumber = false;
                }
                else if (WorkMobile.isCn1IOS)
                {
                    int vlen = value.length();
                    for (int i = 0; i < vlen; ++i)
                    {
                        char c = value.charAt(i);
                        if ((c >= '0') && (c <= '9'))
                        {
                        }
                        else
                        {
                            isAssetNumber = false;
                            break;
                        }
                    }
                }
                if (isAssetNumber)
                    assetId = Integer.parseInt(value);
            }
            catch (Exception e)
            {
                isAssetNumber = false;
            }
            if (isAssetNumber && (assetId > 0) && (mcHelper != null) && (mcHelper.getMediaData() != null))
            {
                byte[] baMediaData = mcHelper.getMediaData().getData();
                // Spaces become underscores, then only underscores, digits and ASCII letters are
                // kept, so "Jo Ann-B" gives "Jo_AnnB".
                String userName = Strings.replaceAll(WorkMobile.getApplication().getUsername(), " ", "_");
                StringBuilder userName2 = new StringBuilder();
                for (int i = 0; i < userName.length(); ++i)
                {
                    char c = userName.charAt(i);
                    if ((c == '_') || Character.isDigit(c) || ((c >= 'a') && (c <= 'z'))
                            || ((c >= 'A') && (c <= 'Z')))
                    {
                        userName2.append(c);
                    }
                }
                // The new filename is the cleaned user name, a timestamp, a Guid and the component
                // id, joined by underscores where shown and ending in ".jpg".
                String title1 = userName2 + DateTime.getMediaFileTimeStamp() + "_" + new Guid() + "_" + getId() + ".jpg";
                updateMediaData(baMediaData, title1);
                mcHelper.saveMediaDataDirect();
            }
        }
        // A verification failure is shown to the user and not rethrown, so setMuid still returns
        // normally.
        if ((getMuid() != null) && (getMuid().length() > 0))
        {
            try
            {
                mcHelper.verifyMediaData();
            }
            catch (Exception e)
            {
                Application.getDisplayManager().showInformation("IMPORTANT - There appears to have been a problem saving this sketch!!!!");
            }
        }
    }

    @Override
    public boolean trySetValue(String value)
    {
        // Text values are never accepted for this component.
        return false;
    }

    @Override
    public void updateMediaData(byte[] mediaData, String filename)
    {
        boolean wasAssigned = this.isMediaDataAssigned();
        mcHelper.updateMediaData(mediaData, "1", filename);
        // The value becomes a Logical of whether the media manager holds data for the current
        // MUID.
        applyData(new Logical(WorkMobile.getApplication().getMediaManager().hasData(getMuid())), new ObservableComponent.ValueChangedArgs(this));
        mediaDataChanged(mcHelper.getMediaData(), wasAssigned);
    }

    @Override
    public boolean verifyMediaData()
    {
        // No MUID counts as verified; an exception from the helper becomes false.
        if ((getMuid() != null) && (getMuid().length() > 0))
        {
            try
            {
                mcHelper.verifyMediaData();
                return true;
            }
            catch (Exception e)
            {
                return false;
            }
        }
        return true;
    }
}
