package uk.co.dralaza.mobile.ui;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.NoSuchElementException;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.collections.HashSet;
import uk.co.dralaza.mobile.dataaccess.DataAccessException;
import uk.co.dralaza.mobile.dataaccess.impl.RMSPersistenceHelper;

/**
 * Exposes the underlying persistence support for producable media (photos, audio clips,
 * etc.).
 * <p>
 * Throughout this class, the term <i>rich data</i> and <i>binary data</i> are used to refer to any
 * recorded or user-chosen data object (e.g. photos, video clips), regardless of whether that binary
 * data is produced from recording hardware or from user-chosen files.
 */
public class MediaManager {

    /**
     * The persistence helper to use for saving and getting media data.
     */
    private MediaPersistenceHelper persistenceHelper;

    /**
     * Constructs an instance of this class.
     * 
     * @param persistenceHelper the persistence helper to use for saving media data.
     */
    public MediaManager(MediaPersistenceHelper persistenceHelper) {
        // Not checked for null, and every method below dereferences it.
        this.persistenceHelper = persistenceHelper;
    }

    /**
     * Returns an enumeration of all media items in the persistance mechanism.
     * 
     * @return an enumeration of all media items in the persistance mechanism.
     */
    public Enumeration allMuids() {
        return this.persistenceHelper.muids();
    }

    /**
    * Cleans up temporary media files. Currently does nothing.
    */
    public void cleanUpTemporaryMediaFiles() {
    }
    
    /**
     * Returns the data referred to by the supplied MUID, or <code>null</code> if there is none.
     * 
     * @param muid the unique identifier of the data item.
     * @return the actual media data.
     * @throws DataAccessException when there was an error reading the data.
     */
    public MediaData getData(String muid) throws DataAccessException {
        return this.persistenceHelper.getData(muid);
    }
    
    /**
     * Get the input stream buffer of a rich data item.
     * Only supported when the persistence helper is an RMS one.
     * @param muid unique identifier of the rich data item.
     * @return InputStream of the associated rich data, or <code>null</code>.
     */
    public InputStream getDataAsStream(String muid) {
        InputStream bufferStream = null;
        
        // Streaming reads exist only on RMSPersistenceHelper. Any other helper always yields null.
        if (this.persistenceHelper instanceof RMSPersistenceHelper) {
            RMSPersistenceHelper rmsHelper = (RMSPersistenceHelper) this.persistenceHelper;
            try {
                // Every exception is swallowed, so null can mean unsupported, missing or failed.
                bufferStream = rmsHelper.getDataAsStream(muid);
            } catch (Exception ex) {
                // Ignored; null is returned.
            }
        }
        
        return bufferStream;
    }

    /**
     * Get a rich data item object without actual data.
     * Only supported when the persistence helper is an RMS one.
     * @param muid unique identifier of the rich data item.
     * @return Associated rich data item object minus the actual data field, or <code>null</code>.
     */
    public MediaData getMediaDataNoActualData(String muid) {
        MediaData md = null;

        // Reads without the data field exist only on RMSPersistenceHelper. Any other helper always
        // yields null.
        if (this.persistenceHelper instanceof RMSPersistenceHelper) {
            RMSPersistenceHelper rmsHelper = (RMSPersistenceHelper) this.persistenceHelper;
            try {
                // Every exception is swallowed, so null can mean unsupported, missing or failed.
                md = rmsHelper.getMediaDataNoAcualData(muid);
            } catch (Exception ex) {
                // Ignored; null is returned.
            }
        }
        
        return md;
    }
  
    /**
     * Determines whether there is any data associated with the supplied MUID.
     * 
     * @param muid the unique identifier of the data item.
     * @return whether there is any data associated with the supplied MUID.
     */
    public boolean hasData(String muid) {
        return this.persistenceHelper.hasData(muid);
    }

    /**
     * Purges the data from the persistance mechanism.
     * <p>
     * Trying to purge an item that does not exist for the supplied muid will <b>not</b> throw an
     * exception; it is logged instead. A <code>null</code> or empty muid is ignored.
     *  
     * @param muid the unique identifier of the data item to purge.
	 * @throws DataAccessException when there was an issue deleting from storage.
     */
    public void purgeData(String muid) throws DataAccessException {
        // A null or empty MUID returns without touching storage.
        if (muid != null && muid.length() != 0) {
            try {
                // A missing item signalled by NoSuchElementException is logged at level 500
                // instead of being thrown.
                this.persistenceHelper.purge(muid);
            } catch (NoSuchElementException ex) {
                Application.log(500, "Couldn't purge media item since it couldn't be found! MUID=\"" + muid + "\"", ex);
            }
        }
    } 

    /**
     * When called, this method will purge every user-captured media item (i.e. photos, video and
     * audio clips) whose MUID is not in the supplied set. Items whose MUIDs are in the set, and
     * media that is not user-captured, are retained.
     * <p>
     * <b>Important: </b> note that the source form data to which the unwanted media items belong
     * must have already been removed from/replaced within the form data storage mechanism in order
     * for this method to work.
     * 
     * @param requiredMuidList the list of MUIDs of media items that should be retained. Must not be
     *                         <code>null</code>.
     */
    public void purgeUnneededProducedMediaItems(HashSet requiredMuidList) {
        if (requiredMuidList == null) {
            throw new IllegalArgumentException("requiredMuidList must not be null.");
        }
        
        Enumeration _enum = persistenceHelper.muids();
        while (_enum.hasMoreElements()) {
            String muid = (String) _enum.nextElement();
            
            // Any MUID in the set is kept whatever its media type.
            if (!requiredMuidList.contains(muid)) {
                // This is an unrequired item, so purge it.
                try {
                	MediaData mediaData = persistenceHelper.getData(muid);
                	// Items that are not user-captured (images, XML, attachments, zips) are kept
                	// even when absent from the set.
                	if (mediaData.isUserCapturedData()) {  // Always user-captured if is a video clip
                		// Delete the file of the video or audio recording (if any).
                		if ((mediaData.getMediaType() == MediaData.MEDIA_TYPE_VIDEO || 
                				mediaData.getMediaType() == MediaData.MEDIA_TYPE_AUDIO) && 
                				mediaData.getData() != null) {
	                		// getData never returns null, so empty data becomes an empty string
	                		// and fails the separator check.
	                		String dataString = new String(mediaData.getData());
	                		// Check if the string match the expected format
	                		if (dataString.indexOf("::") > 1) {
	                			// Same "> 1" separator rule as MediaData. The file is deleted
	                			// before the record is purged, while its path can still be read
	                			// from the data.
	                			String mediaFolderName = dataString.substring(0, dataString.indexOf("::"));
	                			String mediaFileName = dataString.substring(dataString.indexOf("::")+2);
	                			Application.getHost().deleteVideoFile(mediaFolderName, mediaFileName);
	                		}

                		}
                        // Purge binary data.
                		persistenceHelper.purge(muid);
                		
                	}
                	
                } catch (DataAccessException ex) {
                	// Only DataAccessException is caught. It is logged at level 900 and the loop
                	// moves on to the next MUID.
                	Application.log(900, "Failed to delete unneeded media item, muid=\"" + muid + "\"", ex);
                }
            }
        }
    }

    /**
     * Saves the specified data to persistence store, using the MUID if there is one supplied in
     * the MediaData object. This should be checked by the caller. If there is no MUID then a
     * {@link DataAccessException} is thrown.
     *
     * @param data the data to store, which may be an existing item to overwrite, or a new MediaData
     *             item to save (i.e. insert into the database).
     * @throws DataAccessException when there was an error setting the data.
     */
    public void saveData(MediaData data) throws DataAccessException {
        this.persistenceHelper.save(data);
    }

    /**
     * Saves the specified data to persistence store, in the same way as
     * {@link #saveData(MediaData)}.
     *
     * @param data the data to store, which may be an existing item to overwrite, or a new MediaData
     *             item to save (i.e. insert into the database).
     * @throws DataAccessException when there was an error setting the data.
     */
    public void saveNoNewBinaryData(MediaData data) throws DataAccessException {
    	// Currently identical to saveData, and the helper alone decides how binary data is stored.
    	this.persistenceHelper.save(data);
    }
    
}
