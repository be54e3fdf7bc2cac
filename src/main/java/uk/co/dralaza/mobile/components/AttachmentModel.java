package uk.co.dralaza.mobile.components;

import java.util.Enumeration;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.collections.Vector;
import uk.co.dralaza.mobile.components.events.ButtonTextListener;
import uk.co.dralaza.mobile.components.events.MediaDataListener;
import uk.co.dralaza.mobile.ui.MediaData;
import uk.co.dralaza.mobile.ui.TextHelper;
import uk.co.dralaza.mobile.ui.components.ComponentPeer;
import uk.co.dralaza.mobile.workmobile.WMSyncManager;
import uk.co.dralaza.mobile.workmobile.evaluator.Text;

/**
 * The model for an embedded file attachment.
 */
public final class AttachmentModel extends DataComponentModel implements MutableMediaComponent, MediaConsumerComponent,
		ComponentWithButton, ComponentWithHiddenProperty
{
	/**
	 * Type identifier that the constructor copies into TYPE_ID.
	 */
	public static final int ID = 17;

	private final MediaComponentHelper mcHelper = new MediaComponentHelper(this);
	private final Vector mediaDataListeners = new Vector();
    private final Vector buttonTextListeners = new Vector();

	/**
	 * Initializes a new instance with the specified component definition.
	 */
	public AttachmentModel(ComponentDefinition componentDefinition)
	{
		super(componentDefinition);

		// This is set after super() returns, so code run by the base constructor does not see this
		// value.
		TYPE_ID = ID;

		// During sync the definition's default MUID is not applied, so the helper keeps its
		// initial default.
		if(!WMSyncManager.isSyncing())
		{
			mcHelper.setDefaultMuid(componentDefinition.getString("MUID"));
			// The form's attachment is the file the definition names, until a record gives another.
			mcHelper.setMuid(mcHelper.getDefaultMuid());
		}
	}

	private void mediaDataChanged(final MediaData mediaData)
	{
		// Listeners run later on the UI thread and receive the MediaData passed here, not a fresh
		// read, and the button text as it is now. The vectors are enumerated as they stand when the
		// task runs.
		final String buttonText = getButtonText();
		Application.getDisplayManager().runUITask(new Runnable()
		{
			@Override
			public void run()
			{
				for(Enumeration enumeration = mediaDataListeners.elements(); enumeration.hasMoreElements();)
				{
					((MediaDataListener) enumeration.nextElement()).onMediaDataChanged(mediaData);
				}
				for(Enumeration enumeration = buttonTextListeners.elements(); enumeration.hasMoreElements();)
				{
					((ButtonTextListener) enumeration.nextElement()).onButtonTextChanged(buttonText);
				}
			}
		});
	}
    
    /**
     * Adds the specified {@link ButtonTextListener} to the model.
     */
    @Override
    public void addButtonTextListener(ButtonTextListener listener)
    {
        // A listener already present is not added again, so each listener is notified once per
        // change.
        if(!(buttonTextListeners.contains(listener)))
        {
            buttonTextListeners.addElement(listener);
        }
    }
    
    /**
	 * Adds the specified {@link MediaDataListener} to the model.
	 */
	@Override
	public void addMediaDataListener(MediaDataListener listener)
	{
		if(!(mediaDataListeners.contains(listener)))
		{
			mediaDataListeners.addElement(listener);
		}
	}

	/**
	 * Clears the media data currently associated with this attachment model.
	 */
	public void clearMediaData()
	{
		mcHelper.clearData();
	}

	/**
	 * Creates the native peer for this component.
	 */
	@Override
	public final void createPeer()
	{
		super.createPeer();
	}

	/**
	 * Clears the stored value.
	 */
	@Override
	protected void clearValue()
	{
		// The stored value is reset before the helper's media data is dropped.
		storeData(new Text("0"));
        
        // mcHelper is still null if this runs from the superclass constructor, because field
        // initializers run only after super() returns.
        if (mcHelper != null)
        {
            mcHelper.clearData();
        }
	}
    
    /**
     * Gets the text to be displayed on the component button.
     * 
     * @return the current button text.
     */
    @Override
    public String getButtonText()
    {
        MediaData mediaData = getMediaData();
        // With media data the label includes its filename. Without it, the text tells an assigned
        // but unavailable attachment apart from no attachment at all.
        if (mediaData != null)
        {
            String messageText = Application.getText("COMMON_ATTCHMENT_LABEL");
            return TextHelper.formatMessage(messageText, mediaData.getFilename());
        }
        
        return Application.getText(isMediaDataAssigned() ? "APP_ATTACHMENT_MISSING" : "COMMON_ATTCHMENT_LABEL_NO_FILE");
    }

	/**
	 * Gets the MUID of a pre-assigned attachment.
	 */
	@Override
	public String getDefaultMuid()
	{
		return mcHelper.getDefaultMuid();
	}

	/**
	 * Gets the media data currently associated with this attachment model.
	 */
	@Override
	public MediaData getMediaData()
	{
		return mcHelper.getMediaData();
	}

	/**
	 * Gets the MUID of the attachment.
	 */
    @Override
    public String getMuid()
	{
		return mcHelper.getMuid();
	}

	/**
	 * Returns the Class that this component yields or consumes.
	 */
	@Override
	public final Class getReturnedDataType()
	{
		return Text.class;
	}

	/**
	 * Returns the text name of the data type that this component yields or consumes.
	 */
	@Override
	public final String getReturnedDataTypeString()
	{
		return "text";
	}

	/**
	 * Returns whether media data is assigned to this component.
	 */
	@Override
	public boolean isMediaDataAssigned()
	{
		return mcHelper.isDataAssigned();
	}

	/**
	 * Gives the component a chance to respond when a button is pressed.
	 */
	@Override
	public void onButtonTriggered()
	{
		throw new IllegalStateException("Not yet implemented for Attachment controls.");
	}
    
    /**
     * Removes the specified {@link ButtonTextListener} from the model.
     */
    @Override
    public void removeButtonTextListener(ButtonTextListener listener)
    {
        buttonTextListeners.removeElement(listener);
    }

	/**
	 * Removes the specified {@link MediaDataListener} from the model.
	 */
	@Override
	public void removeMediaDataListener(MediaDataListener listener)
	{
		mediaDataListeners.removeElement(listener);
	}

	/**
	 * Sets the media data associated with this attachment model.
	 */
	@Override
	public void setMediaData(MediaData mediaData)
	{
		mcHelper.setMediaData(mediaData);
		// Listeners are notified even if the same media data is set again.
		mediaDataChanged(mediaData);
	}
	
	/**
	 * Sets the MUID of the attachment and notifies the media data listeners.
	 */
	@Override
	public void setMuid(String muid)
	{
		mcHelper.setMuid(muid);
		// Listeners get whatever media data the helper holds after the MUID change, which may be
		// null.
		mediaDataChanged(mcHelper.getMediaData());
	}

	/**
	 * Sets the native peer responsible for rendering this component.
	 */
	@Override
	public void setNativePeer(ComponentPeer nativePeer)
	{
		super.setNativePeer(nativePeer);

		// A peer may listen for media data, button text, both or neither.
		if(nativePeer instanceof MediaDataListener)
		{
			addMediaDataListener((MediaDataListener) nativePeer);
		}
        
        if(nativePeer instanceof ButtonTextListener)
        {
            addButtonTextListener((ButtonTextListener) nativePeer);
        }
	}
}
