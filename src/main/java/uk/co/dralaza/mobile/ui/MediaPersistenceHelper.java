package uk.co.dralaza.mobile.ui;

import java.util.Enumeration;

import uk.co.dralaza.mobile.dataaccess.DataAccessException;

/**
 * Provides an interface for a class that is able to persist media data items. 
 */
public interface MediaPersistenceHelper {

    /**
     * Returns the data referred to by the supplied MUID, or <code>null</code> if there is none.
     * 
     * @param muid the unique identifier of the data item.
     * @return the actual media data.
     * @throws DataAccessException when there was an error reading the data.
     */
    public MediaData getData(String muid) throws DataAccessException; 
    
    /**
     * Determines whether there is any data associated with the supplied MUID.
     * 
     * @param muid the unique identifier of the data item.
     * @return whether there is any data associated with the supplied MUID.
     */
    public boolean hasData(String muid);

    /**
     * Returns an enumeration of all media items in the persistance mechanism.
     * 
     * @return an enumeration of all media items in the persistance mechanism.
     */
    public Enumeration muids();
    
    /**
     * Purges all media stored in the persistance mechanism.
     */
    public void purgeAll();
    
    /**
     * Purges the data from the persistance mechanism.
     * <p>
     * Unlike {@link #save(MediaData)}, this method does not declare a checked exception.
     * 
     * @param muid the unique identifier of the data item to purge.
     */
    public void purge(String muid);
    
    /**
     * Saves the specified data to persistence store, using the MUID if there is one supplied in
     * the MediaData object. This should be checked by the caller. If there is no MUID then a
     * {@link DataAccessException} is thrown.
     *
     * @param data the data to store, which may be an existing item to overwrite, or a new MediaData
     *             item to save (i.e. insert into the database).
     * @throws DataAccessException when there was an error setting the data.
     */
    public void save(MediaData data) throws DataAccessException;
}
