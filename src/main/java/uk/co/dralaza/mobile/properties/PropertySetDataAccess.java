/*
 * Supplies the one shared data access for stored property sets. get() creates the instance on
 * first use and returns the same one afterwards. Field definitions come from
 * PropertySetDataObject, saves must carry a PropertySetDataObject, and stored hashtables are
 * rebuilt into new PropertySetDataObject instances.
 */
package uk.co.dralaza.mobile.properties;

import uk.co.dralaza.mobile.collections.Hashtable;
import uk.co.dralaza.mobile.dataaccess.DataObject;
import uk.co.dralaza.mobile.dataaccess.impl.DataAccess;

/**
 * DataAccess for PropertySetDataObject.
 *
 */
public final class
PropertySetDataAccess
extends DataAccess
{
    /**
     * Shared instance, created on the first call to get().
     */
    private static PropertySetDataAccess da = null;
    
    /**
     * Private, so instances come only through get().
     */
    private
    PropertySetDataAccess()
    {
    }
    
    /**
     * Get an instance of the DataAccess object. Use this instead of
     * constructor.
     *
     * @return DataAccess object.
     */
    public static uk.co.dralaza.mobile.dataaccess.DataAccess
    get()
    {
        if (da == null)
        {
            da = new PropertySetDataAccess();
        }
        
        return da;
    }
    
    /**
     * @see uk.co.dralaza.mobile.dataaccess.impl.DataAccess#createHashtable()
     */
    @Override
    protected Hashtable
    createHashtable()
    {
        // The stored field names and their defaults are defined by PropertySetDataObject.
        return PropertySetDataObject.getDefinitions();
    }
    
    /**
     * @see DataAccess#getTypeName()
     */
    @Override
    public String
    getTypeName()
    {
        return "PropertySet";
    }
    
    /**
     * @return always false.
     */
    @Override
    protected boolean
    isOpen2()
    {
        return false;
    }
    
    @Override
    protected void
    beforeSave
    ( final DataObject dataObject
    )
    {
        // Rejects null or any other DataObject type before saving, naming what was found, e.g.
        // "Have null, expect ...".
        if (dataObject == null
        || !(dataObject instanceof PropertySetDataObject))
        {
            throw new ClassCastException
            (
                "Have "
                + (dataObject != null? dataObject.getClass().getName(): "null")
                + ", expect "
                + (PropertySetDataObject.class.getName())
            );
        }
    }
    
    @Override
    protected DataObject
    fromHash
    ( final Hashtable hash
    )
    {
        final PropertySetDataObject
            pset
                = new PropertySetDataObject();
        
        // Copies the id, name and values lookup out of the stored hash; a missing key leaves that
        // field at its initial value.
        pset.initializeFrom (hash);
        return pset;
    }
}
