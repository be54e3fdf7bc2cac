/*
 * Tracks a file chosen for a form field through a MediaComponentHelper, and exposes as its Logical
 * value whether the media manager holds data for its muid. setFileData, setMuid, setMediaData and
 * updateMediaData change the helper, then mediaDataChanged posts UI tasks that notify the
 * registered media-data and button-text listeners. A peer that implements those listener
 * interfaces is registered when it is attached. The last chosen file name and folder are kept in
 * static fields shared by every instance.
 */
package uk.co.dralaza.mobile.components;

import java.util.Enumeration;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.collections.Vector;
import uk.co.dralaza.mobile.components.events.ButtonTextListener;
import uk.co.dralaza.mobile.components.events.DataEntryMediaDataListener;
import uk.co.dralaza.mobile.components.events.MediaDataListener;
import uk.co.dralaza.mobile.ui.MediaData;
import uk.co.dralaza.mobile.ui.components.ChooseFilePeer;
import uk.co.dralaza.mobile.ui.components.ComponentPeer;
import uk.co.dralaza.mobile.workmobile.WMSyncManager;
import uk.co.dralaza.mobile.workmobile.WorkMobile;
import uk.co.dralaza.mobile.workmobile.evaluator.Logical;

public final class ChooseFileModel extends DataComponentModel implements MutableMediaComponent, MediaProducerComponent,ComponentWithButton, ComponentWithHiddenProperty,DataEntryMediaDataListener
{
    public static final int ID = 28;
    
    /**
     * If clearValue runs during the superclass constructor, this initializer has not run yet,
     * which is why clearValue checks for null.
     */
    protected MediaComponentHelper mediaHelper = new MediaComponentHelper(this);
    
    public static boolean cameraLaunched;
    public String zipFileName = null;
    public String zipFolderName = null;
    /**
     * Static fields, so the most recent setFileData call from any instance decides what every
     * later onFileDataChanged uses.
     */
    public static String currentFilename = "";
    public static String currentFolder = "";
    private  final Vector mediaDataListeners = new Vector();
    private  final Vector buttonTextListeners = new Vector();
    /**
     * Incremented under the class lock by getNextCounter, so each instance built outside a sync
     * gets a different fileId within the process.
     */
    private static int idCounter;
    private String fileId;
    
    

	public ChooseFileModel(final ComponentDefinition component)
    {
        super(component);
        
        TYPE_ID = ID;

        if (WMSyncManager.isSyncing() == false)
        {
        	fileId = String.valueOf(getNextCounter());
            clearValue();
        }
    }
    
    private static synchronized int getNextCounter() {
		return ++idCounter;
	}
    
    /**
     * The button text is read on the calling thread before posting. Listeners are called later on
     * the UI thread, media listeners before button-text listeners.
     */
    private void mediaDataChanged(final MediaData mediaData, final boolean cleared)
    {
        
        Application.getDisplayManager().runUITask(new Runnable()
        {
            @Override
            public void run()
            {
            
                Enumeration enumeration = mediaDataListeners.elements();
                while ( enumeration.hasMoreElements() )
                {
                    MediaDataListener listener = (MediaDataListener)enumeration.nextElement();
                    listener.onMediaDataChanged(mediaData);
                }
            
            }
        });
        
        isMediaDataAssigned();
        
        final String buttonText = getButtonText();
        
        Application.getDisplayManager().runUITask(new Runnable()
        {
            @Override
            public void run()
            {
                Enumeration enumeration = buttonTextListeners.elements();
                while ( enumeration.hasMoreElements() )
                {
                    ButtonTextListener listener = ((ButtonTextListener)enumeration.nextElement());
                    listener.onButtonTextChanged(buttonText);
                }
            
            }
        });
    	
    	
    }
    
    /**
     * Both branches update the helper from the shared file name and folder. When media already
     * exists, its attachment name is set first, and observers are notified afterwards.
     */
    private void onFileDataChanged() {
    	
    	MediaData mediaData = getMediaData();
    	
    	if(mediaData != null) {
    	
        	mediaData.setAttachmentFileName(currentFilename, currentFolder);
        	updateMediaData(currentFilename, currentFolder, false);
        	
    	} else {
    		
    		 updateMediaData(currentFilename, currentFolder, false);
    		
    	}
    	
    	notifyObservers(new ObservableComponent.ValueChangedArgs(this));
	}
    
    
    /**
     * A listener that is already registered is not added twice.
     */
    public void addButtonTextListener(final ButtonTextListener listener)
    {
        if (buttonTextListeners.contains(listener) == false)
        {
        	buttonTextListeners.addElement(listener);
        }
    }
    
    public void addMediaDataListener(final MediaDataListener listener)
    {
        if (mediaDataListeners.contains(listener) == false)
        {
            mediaDataListeners.addElement(listener);
        }
    }
    
    public void deleteMediaData() { }
    
    
    /**
     * The initial value is false, meaning no file, and any media held by the helper is cleared.
     */
    protected void clearValue()
    {
    	this.storeData(new Logical(false));  
    	if (this.mediaHelper != null) {
    		this.mediaHelper.clearData();
    	}
    }
    
    public String getButtonText()
    {
        if (getNativePeer() != null && getNativePeer() instanceof ChooseFilePeer)
        {
            return ((ChooseFilePeer)getNativePeer()).getButtonText();
        }
        return "";
    }
    
    /**
     * The value is not exposed or restored as a string, and setData below ignores its input. The
     * Logical is set only through updateMediaData and clearValue.
     */
    @Override
    public String getData() {
    	return null;
    }
    
    public final String getDefaultMuid()
    {
        return null;
    }
    
    public MediaData getMediaData()
    {
        return mediaHelper.getMediaData();
    }
     
    public String getMuid()
    {
        return this.mediaHelper.getMuid();
    }
    
    
    
    public final Class getReturnedDataType()
    {
        return Logical.class;
    }
    
    public final String getReturnedDataTypeString()
    {
        return "logical";
    }
    
    public boolean isMediaDataAssigned()
    {
        return this.mediaHelper.isDataAssigned();
    }
    
    public void onButtonTriggered()
    {
        throw new IllegalStateException("Not yet implemented for Choose File controls.");
    }
    
    
    public void onUserDataEntered(final MediaData mediaData)
    {
    	 
        this.setMuid(mediaData.getMuid());
       
    }
    
    protected final String getFileId()
    {
        return this.fileId;
    }
    
    public void removeButtonTextListener(final ButtonTextListener listener)
    {
        buttonTextListeners.removeElement(listener);
    }
    
    public void removeMediaDataListener(final MediaDataListener listener)
    {
    	mediaDataListeners.removeElement(listener);
    }
    
    protected void setData(final String modelValue)  {

    }
    
    
    
    public void setFileData(String fileName, String folder ) {
    	currentFilename = fileName;
    	currentFolder = folder;
    	
    	onFileDataChanged();
    }
    
    public void setMediaData(final MediaData mediaData)
    {
        // A null media object first resets the muid to "0", which fires its own change
        // notification before the helper is updated.
        if (mediaData == null)
        {
            this.setMuid("0");
        }
        
        final boolean wasAssigned = isMediaDataAssigned();
        
        this.mediaHelper.setMediaData(mediaData);
        
        mediaDataChanged(mediaData, wasAssigned);
    }
    
    
    public void setMuid(final String val)
    {
        final boolean wasAssigned = isMediaDataAssigned();
        
        this.mediaHelper.setMuid(val);
        
        mediaDataChanged(mediaHelper.getMediaData(), wasAssigned);
    }
    
    
    /**
     * Registers the peer as a listener for each listener interface it implements, so later media
     * changes reach it.
     */
    public void setNativePeer(final ComponentPeer nativePeer)
    {
        super.setNativePeer(nativePeer);
        
        if (nativePeer instanceof MediaDataListener)
        {
            addMediaDataListener((MediaDataListener)nativePeer);
        }
        
        if (nativePeer instanceof ButtonTextListener)
        {
            addButtonTextListener((ButtonTextListener)nativePeer);
        }
    }

	/**
	 * The Logical applied is true only if the media manager reports data for the muid after the
	 * helper has been updated with this file.
	 */
	public void updateMediaData(String fileName, String folderName, boolean clear) {
		boolean wasAssigned = isMediaDataAssigned();
		mediaHelper.updateFileMediaData(fileName, folderName, getFileId(),clear);
		this.applyData(new Logical(WorkMobile.getApplication().getMediaManager().hasData(getMuid())), new ObservableComponent.ValueChangedArgs(this));
		mediaDataChanged(mediaHelper.getMediaData(), wasAssigned);
		
	}

	
}
