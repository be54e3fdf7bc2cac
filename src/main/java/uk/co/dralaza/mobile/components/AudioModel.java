package uk.co.dralaza.mobile.components;

import java.util.Enumeration;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.collections.Vector;
import uk.co.dralaza.mobile.components.events.ButtonTextListener;
import uk.co.dralaza.mobile.components.events.DataEntryMediaDataListener;
import uk.co.dralaza.mobile.components.events.MediaDataListener;
import uk.co.dralaza.mobile.ui.MainMenuScreen;
import uk.co.dralaza.mobile.ui.MediaData;
import uk.co.dralaza.mobile.ui.components.AudioPeer;
import uk.co.dralaza.mobile.ui.components.ComponentPeer;
import uk.co.dralaza.mobile.workmobile.WMSyncManager;
import uk.co.dralaza.mobile.workmobile.WorkMobile;
import uk.co.dralaza.mobile.workmobile.evaluator.Logical;

/**
 * Provides the logic and behaviour for the Gui Mobile audio component.
 */
public final class AudioModel extends DataComponentModel implements MutableMediaComponent, MediaProducerComponent,
                                                                    ComponentWithButton, ComponentWithHiddenProperty, DataEntryMediaDataListener, UserEditableField
{
    public static final int ID = 27;
    /**
     * This is static, so it is shared by every audio instance and cleared through
     * clearCameraLaunchedFlag.
     */
    public static boolean cameraLaunched;
    public int duration = 10;

    // storage for auxiliary data
    public static String currentAudioFilename = "";
    /**
     * These are shared by all audio instances. setAudioData overwrites them and onAudioDataChanged
     * reads them, so the most recent capture is what any instance sees.
     */
    public static String currentAudioFolder = "";
    public String audioFileName = null;
    public String audioFolderName = null;

    /**
     * Shared counter for audioId. The first id issued is 1.
     */
    private static int idCounter;
    protected MediaComponentHelper mediaHelper = new MediaComponentHelper(this);
    private final Vector mediaDataListeners = new Vector();
    private final Vector buttonTextListeners = new Vector();
    private boolean mobileUserEditable = true;
    private String audioId;

    /**
     * Initializes a new instance with the specified {@link ComponentDefinition}.
     *
     * @param componentDefinition
     *            the {@link ComponentDefinition} for the model.
     */
    public AudioModel(ComponentDefinition componentDefinition)
    {
        super(componentDefinition);

        TYPE_ID = ID;

        // Models built during sync get no audioId, so it stays null, and their stored value is not
        // reset.
        if (!WMSyncManager.isSyncing())
        {
            // Ids are unique only within one run of the process, because the counter starts at
            // zero each time.
            audioId = String.valueOf(getNextCounter());

            // mediaHelper is already set here, because field initializers have run once super()
            // has returned.
            clearValue();
        }
    }

    /**
     * Clears the static boolean indicating whether or not the camera has been
     * launched.
     */
    public static void clearCameraLaunchedFlag()
    {
        cameraLaunched = false;
    }

    /**
     * This is synchronized so that two models built on different threads cannot get the same id.
     */
    private static synchronized int getNextCounter()
    {
        return ++idCounter;
    }

    /**
     * wasAssigned must be read before the helper changes, so each caller captures it first.
     */
    private void mediaDataChanged(final MediaData mediaData, final boolean wasAssigned)
    {
        Application.getDisplayManager().runUITask(new Runnable()
        {
            @Override
            public void run()
            {
                for (Enumeration enumeration = mediaDataListeners.elements(); enumeration.hasMoreElements();)
                {
                    ((MediaDataListener) enumeration.nextElement()).onMediaDataChanged(mediaData);
                }
            }
        });

        // Button listeners are told only when the assigned state flips, not on every media change.
        if (isMediaDataAssigned() != wasAssigned)
        {
            // The text is read on the calling thread before posting, so listeners get it as it was
            // at this moment. It is "" when the peer is not an AudioPeer.
            final String buttonText = getButtonText();

            Application.getDisplayManager().runUITask(new Runnable()
            {
                @Override
                public void run()
                {
                    for (Enumeration enumeration = buttonTextListeners.elements(); enumeration.hasMoreElements();)
                    {
                        ((ButtonTextListener) enumeration.nextElement()).onButtonTextChanged(buttonText);
                    }
                }
            });
        }
    }

    /**
     * Invoked after audio data has been captured for the currently active audio.
     */
    private void onAudioDataChanged()
    {
        MediaData mediaData = getMediaData();

        // Existing media data is renamed first. Both branches save through updateMediaData, which
        // also updates the stored value and notifies listeners.
        if (mediaData != null)
        {
            // correct the filename
            mediaData.setAudioFileName(currentAudioFilename, currentAudioFolder);
            updateMediaData(currentAudioFilename, currentAudioFolder, false);
        }
        else
        {
            updateMediaData(currentAudioFilename, currentAudioFolder, false);
        }

        // Observers are notified in both branches.
        this.notifyObservers(new ObservableComponent.ValueChangedArgs(this));
    }
    
    /**
     * Adds the specified {@link ButtonTextListener} to the model.
     */
    @Override
    public void addButtonTextListener(ButtonTextListener listener)
    {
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
     * Should be called when this audio component has been copied to a different form instance.
     */
    public void copyAudio()
    {
        // The copy starts without the source form's recording. Nothing happens when no media is
        // assigned.
        if (isMediaDataAssigned())
        {
            // sound has been copied, clear the existing data
            clearValue();
        }
    }

    public void deleteMediaData()
    {
    }

    /**
     * Clears the stored value.
     */
    @Override
    protected void clearValue()
    {
        // False means no recording. updateMediaData later stores whether the media manager holds
        // data for the MUID.
        storeData(new Logical(false));

        // mediaHelper is null when this is called from the superclass constructor, before field
        // initializers have run.
        if (mediaHelper != null)
        {
            mediaHelper.clearData();
        }
    }

    /**
     * Returns the text for the button.
     * 
     * @return the current button text.
     */
    @Override
    public String getButtonText()
    {
        // The text comes from the AudioPeer. With no peer, or a different kind of peer, the text
        // is empty.
        if(getNativePeer() != null && getNativePeer() instanceof AudioPeer)
        {
            return ((AudioPeer)getNativePeer()).getButtonText();
        }
        
        return "";
    }

    /**
     * Audio components expose no string data.
     */
    @Override
    public String getData()
    {
        return null;
    }

    /**
     * Gets the MUID of a pre-assigned attachment.
     */
    @Override
    public final String getDefaultMuid()
    {
        return null;
    }

    /**
     * Gets the media data currently associated with this sound model.
     */
    @Override
    public MediaData getMediaData()
    {
        return mediaHelper.getMediaData();
    }

    /**
     * Gets the MUID of the audio.
     */
    @Override
    public String getMuid()
    {
        return mediaHelper.getMuid();
    }

    /**
     * Returns the Class that this component yields or consumes.
     */
    @Override
    public final Class getReturnedDataType()
    {
        return Logical.class;
    }

    /**
     * Returns the text name of the data type that this component yields or consumes.
     */
    @Override
    public final String getReturnedDataTypeString()
    {
        return "logical";
    }

    /**
     * Returns a boolean value indicating whether or not this control is assigned to a mediaData object.
     */
    @Override
    public boolean isMediaDataAssigned()
    {
        return mediaHelper.isDataAssigned();
    }
    
    /**
     * Indicates whether a field can be edited by a user in the mobile GUI.
     * @return boolean
     */
    @Override
    public boolean isUserEditable()
    {
        // Forms in the sent folder are read-only whatever the stored flag says.
        if(MainMenuScreen.inSentFolder())
        {
            return false;
        }
        
        return this.mobileUserEditable;
    }

    /**
     * Handles the clicking of the button.
     */
    @Override
    public void onButtonTriggered()
    {
        throw new IllegalStateException("Not yet implemented for Audio controls.");
    }
    
    /**
     * Informs the component that the user has entered media data.
     */
    @Override
    public void onUserDataEntered(MediaData mediaData)
    {
        // Only the MUID is taken from the entered media data.
        setMuid(mediaData.getMuid());
    }

    /**
     * Returns the AudioId associated with this Audio instance
     */
    protected final String getAudioId()
    {
        return audioId;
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
     * Sets the current audio name.
     * 
     * @param audioFilename
     *            the filename to set
     * @param audioFolder
     *            the folder to set
     */
    public void setAudioData(String audioFilename, String audioFolder)
    {
        // These must be set before onAudioDataChanged, which reads the static fields rather than
        // parameters.
        AudioModel.currentAudioFilename = audioFilename;
        AudioModel.currentAudioFolder = audioFolder;
        onAudioDataChanged();
    }

    /**
     * Sets the expression for this component model.
     */
    @Override
    protected void setData(String data)
    {
        // do nothing
    }

    /**
     * Sets the media data associated with this sound model.
     */
    @Override
    public void setMediaData(MediaData mediaData)
    {
        boolean wasAssigned = isMediaDataAssigned();
        mediaHelper.setMediaData(mediaData);
        mediaDataChanged(mediaData, wasAssigned);
    }
    
    /**
     * Indicates whether a field can be edited by a user in the mobile GUI.
     * @param editable
     *            The user editable status
     */
    @Override
    public void setMobileUserEditable(boolean editable)
    {
        // If this is called while in the sent folder, false is stored. It stays false after
        // leaving the folder until it is set again.
        this.mobileUserEditable = !MainMenuScreen.inSentFolder() && editable;
    }

    /**
     * Sets the MUID of the sound and notifies the listeners.
     */
    @Override
    public void setMuid(String muid)
    {
        boolean wasAssigned = isMediaDataAssigned();
        mediaHelper.setMuid(muid);
        mediaDataChanged(mediaHelper.getMediaData(), wasAssigned);
    }

    /**
     * Sets the native peer responsible for rendering this component.
     * 
     * @param nativePeer the {@link ComponentPeer} to set
     */
    @Override
    public void setNativePeer(ComponentPeer nativePeer)
    {
        super.setNativePeer(nativePeer);

        if (nativePeer instanceof MediaDataListener)
        {
            addMediaDataListener((MediaDataListener) nativePeer);
        }
        
        if(nativePeer instanceof ButtonTextListener)
        {
            addButtonTextListener((ButtonTextListener) nativePeer);
        }
    }

    /**
     * Updates the media data held by the {@link MediaComponentHelper}.
     * 
     * @param audioFilename
     *            The name of the source file captured by the device.
     * @param audioFolder
     *            The folder to use in storing the media data.
     * @param force
     *            Forces save of the media item.
     */
    public void updateMediaData(String audioFilename, String audioFolder, boolean force)
    {
        // This is captured before the helper update so that mediaDataChanged can detect a change
        // in assigned state.
        boolean wasAssigned = isMediaDataAssigned();
        mediaHelper.updateAudioMediaData(audioFilename, audioFolder, getAudioId(), force);

        // This runs after the helper update so that getMuid returns the new MUID. The value is
        // true only if the media manager has data for that MUID.
        applyData(new Logical(WorkMobile.getApplication().getMediaManager().hasData(getMuid())), new ObservableComponent.ValueChangedArgs(this));
        
        mediaDataChanged(mediaHelper.getMediaData(), wasAssigned);
    }
}
