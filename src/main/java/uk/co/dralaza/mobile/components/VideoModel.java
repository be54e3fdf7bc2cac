/*
 * Models a video field whose value is a logical flag: false after clearing, and after
 * updateMediaData() true or false depending on whether the media manager holds data for the
 * current muid. Media state lives in a MediaComponentHelper; setMediaData(), setMuid() and
 * updateMediaData() each record whether media was assigned, change the helper, then call
 * mediaDataChanged(). That method queues UI tasks for media listeners and, only when the assigned
 * state flipped, for button text listeners. setVideoData() passes file and folder names through
 * static fields that every instance shares.
 */
package uk.co.dralaza.mobile.components;

import java.util.Enumeration;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.collections.Vector;
import uk.co.dralaza.mobile.components.events.ButtonTextListener;
import uk.co.dralaza.mobile.components.events.DataEntryMediaDataListener;
import uk.co.dralaza.mobile.components.events.MediaDataListener;
import uk.co.dralaza.mobile.ui.MediaData;
import uk.co.dralaza.mobile.ui.components.ComponentPeer;
import uk.co.dralaza.mobile.ui.components.VideoPeer;
import uk.co.dralaza.mobile.workmobile.WorkMobile;
import uk.co.dralaza.mobile.workmobile.evaluator.Logical;

/**
 * Logical Video Component Model
 */
public final class VideoModel extends DataComponentModel implements MutableMediaComponent, MediaProducerComponent, ComponentWithButton, ComponentWithHiddenProperty, DataEntryMediaDataListener {

    public static final int ID = 26;
    public static final int INTENT_CAPTURE = 33001;
    public static final int INTENT_GALLERY = 33002;
    // Media Data Helper
    protected MediaComponentHelper mediaHelper;
    /**
     * Shared by all instances; getNextCounter() increments it under the class lock, so the first
     * model gets video id "1".
     */
    private static int idCounter = 0;
    /**
     * Static, so the last setVideoData() call on any instance sets the names that every instance's
     * onVideoDataChanged() reads.
     */
    public static String currentVideoFilename = "";
    public static String currentVideoFolder = "";
    /**
     * Static flag reset to false by clearCameraLaunchedFlag().
     */
    public static boolean cameraLaunched = false;
    public int duration = 60;
    // Listener support
    private final Vector mediaDataListeners = new Vector();
    private final Vector buttonTextListeners = new Vector();
    private String videoId;
    public String videoFileName=null;
    public String videoFolderName=null;



    /**
     * Creates a new instance of the VideoModel class.
     *
     * @param definition Abstract definition of the field used to configure its appearance and behaviour.
     */
    public VideoModel(ComponentDefinition definition) {
        super(definition);
        this.TYPE_ID = VideoModel.ID;
        mediaHelper = new MediaComponentHelper(this);
        this.videoId = String.valueOf(getNextCounter());
        // Starts every model with a false logical value and no media.
        clearValue();
    }

    public static void clearCameraLaunchedFlag() {
        cameraLaunched = false;
    }

    private static synchronized int getNextCounter() {
        idCounter++;
        return idCounter;
    }

    private void mediaDataChanged(final MediaData data, boolean wasAssigned) {
        // First notify media listeners
        Application.getDisplayManager().runUITask(new Runnable() {

            @Override
            public void run() {
                // Media listeners hear of every change, including one that leaves the assigned
                // state unchanged.
                Enumeration e = mediaDataListeners.elements();
                while (e.hasMoreElements()) {
                    ((MediaDataListener) e.nextElement()).onMediaDataChanged(data);
                }
            }
        });

        // Now notify the button listeners if the button text has now changed
        if (isMediaDataAssigned() != wasAssigned) {
            // The text is read now, before the task runs, so listeners get the text matching this
            // change.
            final String buttonText = getButtonText();
            Application.getDisplayManager().runUITask(new Runnable() {

                @Override
                public void run() {
                    Enumeration e = buttonTextListeners.elements();
                    while (e.hasMoreElements()) {
                        ((ButtonTextListener) e.nextElement()).onButtonTextChanged(buttonText);
                    }
                }
            });
        }
    }

    private void onVideoDataChanged() {
        MediaData md = getMediaData();

        // Both branches update the helper with isVideo false; an existing MediaData also gets the
        // names set on it directly first.
        if (md != null) {
            //data is already here!! lets just change data then
            md.setVideoFileName(currentVideoFilename, currentVideoFolder);
            this.updateMediaData(currentVideoFilename, currentVideoFolder, false);

        } else {
            this.updateMediaData(currentVideoFilename, currentVideoFolder, false);
        }

        // Observers are notified after updateMediaData() has already applied the new logical
        // value.
        notifyObservers(new ObservableComponent.ValueChangedArgs(this));
    }

    @Override
    public void addButtonTextListener(ButtonTextListener buttonTextListener) {
        if (!buttonTextListeners.contains(buttonTextListener)) {
            buttonTextListeners.addElement(buttonTextListener);
        }
    }

    @Override
    public void addMediaDataListener(MediaDataListener mediaDataListener) {
        if (!mediaDataListeners.contains(mediaDataListener)) {
            mediaDataListeners.addElement(mediaDataListener);
        }
    }

    public void copyVideo() {
        // Check to see if there's a video to copy
        if (isMediaDataAssigned()) {
            this.clearValue();
        }
    }

    public void deleteMediaData() {

    }

    @Override
    protected void clearValue() {
        storeData(new Logical(false));
        // The null check lets clearValue() run before mediaHelper has been assigned.
        if (this.mediaHelper != null) {
            this.mediaHelper.clearData();
        }
    }

    @Override
    public String getButtonText() {
        // Text comes from a VideoPeer; with no peer or another peer type the button text is empty.
        if (this.getNativePeer() == null || !(this.getNativePeer() instanceof VideoPeer)) {
            return "";
        }

        VideoPeer videoPeer = (VideoPeer) this.getNativePeer();
        return videoPeer.getButtonText();
    }

    @Override
    public String getData() {
        return null;
    }

    @Override
    public final String getDefaultMuid() {
        return null;
    }

    @Override
    public MediaData getMediaData() {
        return this.mediaHelper.getMediaData();
    }

    @Override
    public String getMuid() {
        return this.mediaHelper.getMuid();
    }

    @Override
    public final Class getReturnedDataType() {
        return Logical.class;
    }

    @Override
    public final String getReturnedDataTypeString() {
        return "logical";
    }

    @Override
    public boolean isMediaDataAssigned() {
        return mediaHelper.isDataAssigned();
    }

    /**
     * From the capture button being triggered via the UI.
     */
    @Override
    public void onButtonTriggered() {
        throw new IllegalStateException("Not yet implemented for Video controls.");
    }

    @Override
    public void onUserDataEntered(MediaData mediaData) {

        // Only the muid is kept, and setMuid() reports the change; a null mediaData throws
        // NullPointerException here.
        setMuid(mediaData.getMuid());
    }

    protected final String getVideoId() {
        return videoId;
    }

    @Override
    public void removeButtonTextListener(ButtonTextListener buttonTextListener) {
        buttonTextListeners.removeElement(buttonTextListener);
    }

    @Override
    public void removeMediaDataListener(MediaDataListener mediaDataListener) {
        mediaDataListeners.removeElement(mediaDataListener);
    }

    @Override
    protected void setData(String input) {

    }

    @Override
    public void setMediaData(MediaData mediaData) {
        // The assigned state must be read before the helper changes, or mediaDataChanged() could
        // not detect a flip and button text listeners would not be told.
        boolean currentlyAssigned = isMediaDataAssigned();
        this.mediaHelper.setMediaData(mediaData);
        mediaDataChanged(mediaData, currentlyAssigned);
    }

    @Override
    public void setMuid(String muid) {
        boolean currentlyAssigned = isMediaDataAssigned();
        this.mediaHelper.setMuid(muid);
        mediaDataChanged(this.mediaHelper.getMediaData(), currentlyAssigned);
    }

    @Override
    public void setNativePeer(ComponentPeer nativePeer) {
        super.setNativePeer(nativePeer);

        // Register optional listeners
        if (nativePeer instanceof MediaDataListener) {
            // A peer may be both kinds of listener and is then registered for both.
            addMediaDataListener((MediaDataListener) nativePeer);
        }
        if (nativePeer instanceof ButtonTextListener) {
            addButtonTextListener((ButtonTextListener) nativePeer);
        }
    }

    public void setVideoData(String videoFileName, String videoFolderName) {
        // These static fields are written before onVideoDataChanged() reads them, so the names
        // reach the helper through shared state rather than arguments.
        currentVideoFilename = videoFileName;
        currentVideoFolder = videoFolderName;

        onVideoDataChanged();
    }

    public void updateMediaData(String fileName, String folderName, boolean isVideo) {
        boolean alreadyAssigned = isMediaDataAssigned();
        this.mediaHelper.updateVideoMediaData(fileName, folderName, getVideoId(), isVideo);
        // The stored value becomes true only when the media manager reports data for the muid the
        // helper holds after this update.
        applyData(new Logical(WorkMobile.getApplication().getMediaManager().hasData(getMuid())), new ObservableComponent.ValueChangedArgs(this));
        mediaDataChanged(this.mediaHelper.getMediaData(), alreadyAssigned);
    }

}
