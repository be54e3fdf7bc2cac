/*
 * Data access for the store whose type name is Options, holding OptionsDataObject records. get
 * hands out a shared instance, created on first use, typed as the generic DataAccess.
 * deleteOptionsStores builds a fresh instance, opens it, deletes every record that retrieve
 * returns, closes it and then clears the shared reference so the next get creates a new instance.
 * fromHash and createHashtable tie stored hashes to OptionsDataObject, and beforeSave rejects any
 * other object.
 */
package uk.co.dralaza.mobile.workmobile;

import java.util.Enumeration;

import uk.co.dralaza.mobile.collections.Hashtable;
import uk.co.dralaza.mobile.dataaccess.DataObject;
import uk.co.dralaza.mobile.dataaccess.impl.DataAccess;

final class OptionsDataAccess
    extends DataAccess
{
    private static OptionsDataAccess sharedInstance;

    private OptionsDataAccess()
    {
    }

    public static void deleteOptionsStores()
    {
        // This replaces any instance get handed out earlier; callers that kept the old one still
        // hold it.
        sharedInstance = new OptionsDataAccess();

        // Any exception ends the deletion loop quietly, leaving the remaining records, while the
        // finally block still attempts to close.
        try
        {
            sharedInstance.open();

            final Enumeration optionStores = sharedInstance.retrieve();

            while (optionStores.hasMoreElements())
            {
                final OptionsDataObject record = (OptionsDataObject)optionStores
                    .nextElement();

                sharedInstance.delete(record.getId());
            }
        }
        catch (Exception ex)
        {
            // Do nothing!
        }
        finally
        {
            try
            {
                sharedInstance.close();
            }
            catch (Exception ex)
            {
                // Discard exception
            }
        }

        sharedInstance = null;
    }

    public static uk.co.dralaza.mobile.dataaccess.DataAccess get()
    {
        if (sharedInstance == null)
        {
            sharedInstance = new OptionsDataAccess();
        }

        return sharedInstance;
    }

    @Override
    public String getTypeName()
    {
        return "Options";
    }

    @Override
    protected boolean isOpen2()
    {
        return false;
    }

    /**
     * {@inheritDoc}
     * 
     * @see DataAccess#fromHash(Hashtable)
     */
    @Override
    protected DataObject fromHash(final Hashtable hash)
    {
        // Rebuilds a stored record by filling a new OptionsDataObject from its hash.
        final OptionsDataObject record = new OptionsDataObject();

        record.initializeFrom(hash);

        return record;
    }

    /**
     * {@inheritDoc}
     * 
     * @see DataAccess#beforeSave(DataObject)
     */
    @Override
    protected void beforeSave(final DataObject obj)
    {
        // Anything other than an OptionsDataObject, null included, throws before saving; a null
        // argument gives the message "Have null, expect" followed by the expected class name.
        if (!(obj instanceof OptionsDataObject))
        {
            final String expectedClassName = OptionsDataObject.class
                .getName();
            final String actualClassName = obj == null ? "null" : obj.getClass().getName();

            throw new ClassCastException("Have " + actualClassName
                + ", expect " + expectedClassName);
        }
    }

    /**
     * {@inheritDoc}
     * 
     * @see DataAccess#createHashtable()
     */
    @Override
    protected Hashtable createHashtable()
    {
        // Field definitions for this store come from OptionsDataObject.
        return OptionsDataObject.getDefinitions();
    }
}
