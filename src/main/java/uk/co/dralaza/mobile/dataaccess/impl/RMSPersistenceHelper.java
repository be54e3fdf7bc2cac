package uk.co.dralaza.mobile.dataaccess.impl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.NoSuchElementException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.collections.Hashtable;
import uk.co.dralaza.mobile.collections.Vector;
import uk.co.dralaza.mobile.dataaccess.DataAccessException;
import uk.co.dralaza.mobile.ui.MediaData;
import uk.co.dralaza.mobile.ui.MediaPersistenceHelper;
import uk.co.dralaza.mobile.utils.Collections;
import uk.co.dralaza.mobile.utils.Strings;

/**
 * Singleton that stores each media item in its own RecordStore named PREFIX plus a number, and
 * keeps a MUID to store name map in the MAP store. Within a media store the record IDs are fixed:
 * 1 MIME type, 2 blob, 3 form field ID, 4 media type, 5 file name, 6 revision, 7 blank, 8 upload
 * flag.
 */
public final class RMSPersistenceHelper implements MediaPersistenceHelper {
	
    /**
     * An int representing a false boolean value.
     */
    private static final int INT_FALSE = 0;
    
    /**
     * An int representing a true boolean value.
     */
    private static final int INT_TRUE = 1;

    /**
     * The RecordStore that stores the media map (map from MUIDs to RecordStore names).
     */
    private static final String MAP = "media_map";

    /**
     * The prefix for RecordStore names that store media.
     */
    private static final String PREFIX = "media_";

    /**
     * The index of the record that contains a media blob in its RecordStore.  Only used by classes in this file.
     */
    private static final int DATA_RECORD = 2;
    
    /**
     * The index of the record that contains a form field ID label as a String in a media RecordStore.  Only used by classes in this file.
     */
    private static final int FIELD_ID_RECORD = 3;
    
    /**
     * The index of the record that contains the file name in the media RecordStore.  Only used by classes in this file.
     */
    private static final int FILE_NAME_RECORD = 5;
    
    /**
     * The index of the record that contains the form jobs media type in the media RecordStore.  Only used by classes in this file.
     */
    private static final int MEDIA_TYPE_RECORD = 4;    

    /**
     * The index of a record that is written blank when a media RecordStore is
     * created.  Only used by classes in this file.
     */
    private static final int RECORD_STATUS_ID_RECORD = 7;
    
    /**
     * The index of the record that contains the revision number in the media RecordStore.  Only used by classes in this file.
     */
    private static final int REVISION_NUMBER_RECORD = 6;

    /**
     * The index of the record that contains the MIME type of the media.  Only used by classes in this file.
     */
    private static final int TYPE_RECORD = 1;
    
    /**
     * The index of the record that indicates a media object is uploaded.
     */
    private static final int UPLOAD_STATUS_RECORD = 8;
    
    /**
     * Singleton instance.
     */
    private static MediaPersistenceHelper instance;

    /**
     * Map from MUIDs to RecordStore names.
     */
    private Hashtable mediaMap;

    /**
     * Creates a new instance of RMSPersistenceHelper.
     */
    private RMSPersistenceHelper() {
        // Singleton
    }

    /**
     * Returns an unused RecordStore name.
     *
     * @param  muid  the MUID for which to generate a new name
     * @return       the new name
     *
     * @throws RecordStoreException if there are any problems while updating the
     *         media map.
     */
    private String generateNewRsName(final String muid) throws RecordStoreException {
        // Picks the first PREFIX + count that the map does not contain. For example, if media_1
        // and media_2 are taken, it returns media_3. A lower number that has been freed is picked
        // again.
        String name = null;
        Hashtable map = getMap();
        int count = 0;

        do {
            count++;
            name = PREFIX + count;
        } while (map.contains(name));
        
        // The mapping is saved before the caller opens or creates the store itself.
        map.put(muid, name);
        saveMap();
        
        return name;
    }

    /**
     * Returns the singleton instance of RMSPersistenceHelper.
     *
     * @return the singleton instance
     */
    public static MediaPersistenceHelper getInstance() {
        // The instance is created on first call and shared by all later callers.
        if (instance == null) {
            instance = new RMSPersistenceHelper();
        }
        return instance;
    }

    /**
     * Returns the MUID to RecordStore name map.
     *
     * @return the map
     *
     * @throws RecordStoreException if there are any problems while
     *         reading the map.
     */
    private Hashtable getMap() throws RecordStoreException {
        // The map is loaded only on first use. Loading also deletes media stores that the map does
        // not name.
        if (mediaMap == null) {
            initializeMap();
        }
        return mediaMap;
    }
    
    /**
     * Returns the record, specified by a numeric record ID, from the record store
     * as a String.
     *
     * @param rs the record store to read from.
     * @param recordId the ID of the record to read.
     * @return the record as a String
     *
     * @throws RecordStoreException          any database problems.
     * @throws UnsupportedEncodingException  any character transcoding problems.
     */
    private String getRecordString(RecordStore rs, int recordId) throws UnsupportedEncodingException, RecordStoreException {
        // Decoded as UTF-8 to match the encoding used by save. A null record reads as an empty
        // string.
        byte[] data = rs.getRecord(recordId);
        String recordValue = "";
        if (data != null) {
            recordValue = new String(data, "UTF-8");
        }
        return recordValue;
    }
    
    /**
     * Maps a media ID to the RecordStore name it is stored in.
     *
     * @param  muid the MUID to look up
     * @return      the associated RecordStore name
     *
     * @throws RecordStoreException if there are any problems while reading the
     *         media map.
     * @throws NoSuchElementException when this RMSPersistenceHelper has no
     *         element stored for the given muid.
     */
    private String getRsName(final String muid) throws RecordStoreException {
        // Both an absent key and a null value give NoSuchElementException. This is unchecked, so
        // it is not a RecordStoreException.
        if (!getMap().containsKey(muid)) {
            throw new NoSuchElementException(muid);
        }
        final String rsName = (String) getMap().get(muid);
        if (rsName == null) {
            throw new NoSuchElementException(muid);
        }
        return rsName;
    }

    /**
     * Initializes the members of this RMSPersistenceHelper from the data that
     * has been saved to the record store.  Also purges unused RecordStores.
     *
     * @throws RecordStoreException if there are any problems reading from the
     *         RMS.
     */
    private void initializeMap() throws RecordStoreException {
        // mediaMap is set before purgeExcept and saveMap run. Their getMap calls then return this
        // map instead of calling initializeMap again.
        mediaMap = new Hashtable();

        // Opened with create set to true, so the first run finds an empty store rather than
        // failing.
        RecordStore rs = RecordStore.openRecordStore(MAP, true);
        try {
            if (rs.getNumRecords() > 0) {
                final byte[] mapAsBytes = rs.getRecord(1);
                try {
                    final ByteArrayInputStream bais = new ByteArrayInputStream(mapAsBytes);
                    final DataInputStream dis = new DataInputStream(bais);
                    try {
                        // The layout is an int count followed by that many MUID and store name
                        // pairs, as written by saveMap.
                        final int n = dis.readInt();
                        for (int i = 0; i < n; i++) {
                            final String muid   = Strings.readUTF(dis);
                            final String rsName = Strings.readUTF(dis);
                            mediaMap.put(muid, rsName);
                        }
                    } finally {
                        dis.close();
                    }
                } catch (IOException e) {
                    // Should be impossible.
                    Application.log(1000,
                        "Unexpected error while reading media map.", e);
                }
            }
        } finally {
            rs.closeRecordStore();
        }
        // The store names held as map values are the ones to keep.
        final Vector legalNames = new Vector(mediaMap.size());
        for (final Enumeration e = mediaMap.elements();
             e.hasMoreElements();) {
            legalNames.addElement(e.nextElement());
        }

        purgeExcept(legalNames);
    }

    /**
     * Removes any record stores used for storing media blobs which are not
     * in the specified set.  Also removes any entries in the media map
     * associated with these record stores.
     *
     * @param legalNames  the collection of names that should be kept
     */
    private void purgeExcept(final Vector legalNames) {
        // listRecordStores gives null when the suite owns no record stores.
        final String[] names = RecordStore.listRecordStores();
        if (names != null) {
            for (int i = 0; i < names.length; i++) {
                final String name = names[i];
                // MAP itself starts with PREFIX ("media_map" begins with "media_"), so it must be
                // excluded by name or it would be deleted.
                if (!name.equals(MAP) && name.startsWith(PREFIX)
                        && !legalNames.contains(name)) {
                    try {
                        RecordStore.deleteRecordStore(name);
                        Collections.removeElement(getMap(), name);
                    }
                    catch (RecordStoreException e) {
                        // Harmless - let it ride.
                    }
                }
            }
        }
        try {
            // The map is rewritten even when nothing was deleted.
            saveMap();
        }
        catch (RecordStoreException e) {
            // Not much we can do about this as this must be in a weird state
            // if we've got here
            Application.log(800, "RecordStoreException handled in purgeExcept - message in exception is ");
            Application.log(800, e.getMessage());
        }
    }

    /**
     * Saves a MUID to RecordStore name map to the persistent record store.
     *
     * @throws RecordStoreException if there are any problems writing to the
     *         RMS.
     */
    private void saveMap() throws RecordStoreException {
        final Hashtable mediaMap = getMap();
        
        final RecordStore rs = RecordStore.openRecordStore(MAP, true);
        try {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            final DataOutputStream dos = new DataOutputStream(baos);
            try {
                // The entry count goes first so the reader knows how many pairs follow.
                dos.writeInt(mediaMap.size());
                for (final Enumeration e = mediaMap.keys();
                         e.hasMoreElements();) {
                    final String key   = (String) e.nextElement();
                    final String value = (String) mediaMap.get(key);
                    Strings.writeUTF(key, dos);
                    Strings.writeUTF(value, dos);
                }
            } finally {
                dos.close();
            }

            final byte[] bytes = baos.toByteArray();
            // The map always lives in record 1. It is overwritten when present, and otherwise
            // addRecord creates it as the first record.
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, bytes, 0, bytes.length);
            } else {
                rs.addRecord(bytes, 0, bytes.length);
            }
        }
        catch (IOException e) {
            // Should be impossible.
            Application.log(1000,
                "Unexpected error while writing media map.", e);
        }
        finally {
            rs.closeRecordStore();
        }
    }

    /**
     * Loads the MediaData object associated with a local media ID from
     * persistent storage.
     *
     * @param  muid  the muid of the data to load
     * @return       the loaded MediaData object
     *
     * @throws DataAccessException if the data object could not be loaded from
     *         persistent storage
     */
    @Override
    public MediaData getData(final String muid) throws DataAccessException {
        try {
            final String rsName = getRsName(muid);
            RecordStore rs =
                RecordStore.openRecordStore(rsName, false);
            try {
                // Read the data record and MIME type
                final byte[] data;
                final String mimeType, filename;
                int formFieldId, mediaType, revisionNumber;
                // Record IDs are the fixed layout written by save.
                data = rs.getRecord(DATA_RECORD);
                mimeType = getRecordString(rs, TYPE_RECORD);
                // Numeric fields are stored as decimal text and trimmed before parsing.
                formFieldId = Integer.parseInt(new String(rs.getRecord(FIELD_ID_RECORD)).trim());
                mediaType = Integer.parseInt(new String(rs.getRecord(MEDIA_TYPE_RECORD)).trim());
                filename = getRecordString(rs, FILE_NAME_RECORD);
                revisionNumber = Integer.parseInt(new String(rs.getRecord(REVISION_NUMBER_RECORD)).trim());            
                
                // A store without record 8 reads as not uploaded.
                boolean uploaded = false;
                try {
                    uploaded = (INT_TRUE == Integer.parseInt(new String(rs.getRecord(UPLOAD_STATUS_RECORD)).trim()));
                } catch (InvalidRecordIDException ex) {}
                
                MediaData mediaData = new MediaData(muid);
                
                mediaData.setData(data);
                mediaData.setMimeType(mimeType);
                mediaData.setFormFieldId(formFieldId);
                mediaData.setMediaType(mediaType);
                mediaData.setFilename(filename);
                mediaData.setRevisionNumber(revisionNumber);
                mediaData.setUploaded(uploaded);
                
                return mediaData;
            }
            finally {
                rs.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            throw new DataAccessException(e);
        } catch (IOException ex) {
           throw new DataAccessException(ex);
        } catch (NullPointerException ex) {
            throw new DataAccessException(ex);
        }
    }

     /**
     * Loads the InputStream associated with a local media ID from
     * persistent storage.
     *
     * @param  muid  the muid of the data to load
     * @return       the media data as a stream
     *
     * @throws DataAccessException if the data could not be loaded from
     *         persistent storage
     */
    public InputStream getDataAsStream(final String muid) throws DataAccessException {
        try {
            final String rsName = getRsName(muid);
            RecordStore rs = RecordStore.openRecordStore(rsName, false);
            try {
                // Read the data record
                return Application.getDisplayManager().getRecordAsStream(rs, DATA_RECORD);
            } finally {
                rs.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            throw new DataAccessException(e);
        } catch (NullPointerException ex) {
            throw new DataAccessException(ex);
        }
    }

    /**
     * Loads the MediaData object associated with a local media ID from
     * persistent storage.  The data is not stored with the object.
     *
     * @param  muid  the mediaUnit ID of the data to load
     * @return       the loaded MediaData object
     *
     * @throws DataAccessException if the data object could not be loaded from
     *         persistent storage
     */
    public MediaData getMediaDataNoAcualData(final String muid) throws DataAccessException {
        try {
            final String rsName = getRsName(muid);
            RecordStore rs = RecordStore.openRecordStore(rsName, false);
            try {
                // Read the MIME type and the other metadata records
                final byte[] data;
                final String mimeType, filename;
                int formFieldId, mediaType, revisionNumber;
                // Same as getData, except the blob record is never read and the data is left null.
                data = null;
                mimeType = getRecordString(rs, TYPE_RECORD);
                formFieldId = Integer.parseInt(new String(rs.getRecord(FIELD_ID_RECORD)).trim());
                mediaType = Integer.parseInt(new String(rs.getRecord(MEDIA_TYPE_RECORD)).trim());
                filename = getRecordString(rs, FILE_NAME_RECORD);
                revisionNumber = Integer.parseInt(new String(rs.getRecord(REVISION_NUMBER_RECORD)).trim());                
                boolean uploaded = false;
                try {
                    uploaded = (INT_TRUE == Integer.parseInt(new String(rs.getRecord(UPLOAD_STATUS_RECORD)).trim()));
                } catch (InvalidRecordIDException ex) {}
                
                MediaData mediaData = new MediaData(muid);
                mediaData.setData(data);
                mediaData.setMimeType(mimeType);
                mediaData.setFormFieldId(formFieldId);
                mediaData.setMediaType(mediaType);
                mediaData.setFilename(filename);
                mediaData.setRevisionNumber(revisionNumber);            
                mediaData.setUploaded(uploaded);
            
                return mediaData;
                }
            finally {
                rs.closeRecordStore();
                }
        } catch (RecordStoreException e) {
            throw new DataAccessException(e);
        } catch (IOException ex) {
           throw new DataAccessException(ex);
        } catch (NullPointerException ex) {
            throw new DataAccessException(ex);
        }
    }
    
    /**
     * Checks to see if data is stored in the database for a given media ID.
     *
     * @param  muid  the muid of the data to look for
     * @return       true if the database contains the data, false otherwise
     */
    @Override
    public boolean hasData(final String muid) {
        // A null MUID gives false without loading the map.
        if (muid == null) {
            return false;
        } else {
            try {
                // Only the map is checked, not whether the store exists.
                return getMap().containsKey(muid);
            } catch (RecordStoreException e) {
                // Should be impossible.
                throw new IllegalStateException(e.toString());
            }
        }
    }
     
    /**
     * Returns an enumeration of MUIDs for which this Media Persistence Helper
     * has data.
     */
    @Override
    public Enumeration muids() {
        try {
            return getMap().keys();
        } catch (RecordStoreException e) {
            // Should be impossible.
            throw new IllegalStateException(e.toString());
        }
    }
    
    /**
     * Purges the persistent data for a single mediaUnit ID.
     *
     * @param  muid  the muid of the data to purge
     */
    @Override
    public void purge(String muid) {
        try {
            // For an unknown MUID, getRsName throws NoSuchElementException, which this method does
            // not catch. If deletion fails, the map entry and saved map stay as they were.
            RecordStore.deleteRecordStore(getRsName(muid));
            getMap().remove(muid);
            saveMap();
        }
        catch (RecordStoreException e) {
            // Should rarely happen; harmless if it does.
        }
    }

    /**
     * Purges all persistent data for the application.
     */
    @Override
    public void purgeAll() {
        // An empty keep-list deletes every PREFIX store except MAP, then saves the map.
        purgeExcept(new Vector(0));
    }

    /**
     * Saves the MediaData object to persistent storage, creating an entry in
     * the database for the MediaData object's MUID if one did not already
     * previously exist.
     *
     * @param  mediaData      the MediaData object to save
     *
     * @throws DataAccessException if the data object could not be saved to
     *         persistent storage
     */
    @Override
    public void save(final MediaData mediaData) throws DataAccessException{
        try {
            final Hashtable map = getMap();
            final String muid = mediaData.getMuid();            
            
            // A MUID already in the map reuses its store. A new MUID gets a fresh name, and the
            // map is saved at that point.
            String rsName = (String) map.get(muid);
            if (rsName == null) {
                rsName = generateNewRsName(muid);
            }
            final RecordStore rs =
                RecordStore.openRecordStore(rsName, true);
            // Written as record 7 so that the upload flag added after it gets ID 8.
            final byte[] blankBytes = new byte[] {};
            try {
                byte[] mimeType = mediaData.getMimeType().getBytes("UTF-8");
                byte[] data = mediaData.getData();
                // Numbers are stored as decimal text so the readers can parse them back after
                // trimming.
                byte[] icUseID = Integer.toString(mediaData.getFormFieldId()).getBytes();
                byte[] mediaType = Integer.toString(mediaData.getMediaType()).getBytes();
                byte[] origFilename = mediaData.getFilename().getBytes("UTF-8");
                
                byte[] revisionNo = Integer.toString(mediaData.getRevisionNumber()).getBytes();
                byte[] uploaded = Integer.toString(mediaData.getUploaded() ? INT_TRUE : INT_FALSE).getBytes();
                                
                // In an existing store, each field is overwritten by its fixed ID and record 7 is
                // not touched.
                if (rs.getNumRecords() > 0) {
                    rs.setRecord(TYPE_RECORD, mimeType, 0, mimeType.length);
                    rs.setRecord(DATA_RECORD, data, 0, data.length);
                    rs.setRecord(FIELD_ID_RECORD, icUseID, 0, icUseID.length);
                    rs.setRecord(MEDIA_TYPE_RECORD, mediaType, 0, mediaType.length);
                    rs.setRecord(FILE_NAME_RECORD, origFilename, 0, origFilename.length);
                    rs.setRecord(REVISION_NUMBER_RECORD, revisionNo, 0, revisionNo.length);
                    try {
                        rs.setRecord(UPLOAD_STATUS_RECORD, uploaded, 0, uploaded.length);
                    } catch (InvalidRecordIDException ex) {
                        // A store that predates the upload flag gets record 8 added.
                        rs.addRecord(uploaded, 0, uploaded.length);
                    }
                }
                else {
                    // In a new store, addRecord hands out IDs 1, 2, 3 and so on, so this order
                    // must match the record ID constants exactly.
                    rs.addRecord(mimeType, 0, mimeType.length);
                    rs.addRecord(data, 0, data.length);
                    rs.addRecord(icUseID, 0, icUseID.length);
                    rs.addRecord(mediaType, 0, mediaType.length);
                    rs.addRecord(origFilename, 0, origFilename.length);
                    rs.addRecord(revisionNo, 0, revisionNo.length);
                    rs.addRecord(blankBytes, 0, 0);
                    rs.addRecord(uploaded, 0, uploaded.length);
                }
            } finally {
                rs.closeRecordStore();
            }

        } catch (RecordStoreException ex) {
            throw new DataAccessException(ex);
        } catch (IOException ex) {
            throw new DataAccessException(ex);
        }

    }
}
