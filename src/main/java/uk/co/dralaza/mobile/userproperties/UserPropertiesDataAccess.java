package uk.co.dralaza.mobile.userproperties;

import uk.co.dralaza.mobile.collections.Hashtable;
import uk.co.dralaza.mobile.dataaccess.DataObject;
import uk.co.dralaza.mobile.dataaccess.impl.DataAccess;

/**
 * <p>
 * <code>UserPropertiesDataAccess</code> defines data access methods for a
 * {@link UserPropertiesDataObject}.
 * </p>
 * <p>
 * This class is a Singleton
 * </p>
 */
public final class UserPropertiesDataAccess extends DataAccess {

    private static UserPropertiesDataAccess da = null;

    /**
     * Creates a new instance of <code>UserPropertiesDataAccess</code>.
     */
    private UserPropertiesDataAccess() {
    }

    /**
     * Gets the singleton instance of this class
     * 
     * @return UserPropertiesDataAccess instance for this class
     */
    public static uk.co.dralaza.mobile.dataaccess.DataAccess get() {
        // Created lazily. reset() clears this, so the next call builds a fresh instance.
        if (da == null) {
            da = new UserPropertiesDataAccess();
        }
        return da;
    }

    @Override
    protected final Hashtable createHashtable() {
        // The default values fix the expected type of each field: Integer id, String username,
        // byte[] lookup.
        return UserPropertiesDataObject.getDefinitions();
    }

    @Override
    public final String getTypeName() {
        return "UserProperties";
    }

    @Override
    protected final boolean isOpen2() {
        return false;
    }

    @Override
    protected final void beforeSave(DataObject d) {
        /*
         * ensure the object is of the type corresponding to this DataAccess
         * implementation
         */
        if (d == null || !(d instanceof UserPropertiesDataObject)) {
            // Only UserPropertiesDataObject instances may be saved through this store.
            throw new ClassCastException("Have " + (d == null ? "null" : d.getClass().getName())
                    + ", expect "
                    + UserPropertiesDataObject.class.getName());
        }
    }

    @Override
    protected final DataObject fromHash(Hashtable h) {
        UserPropertiesDataObject tnd = new UserPropertiesDataObject();
        tnd.initializeFrom(h);
        return tnd;
    }

    public final void reset() {
        // Does nothing when no instance has been created since the last reset.
        if (da != null) {
            uk.co.dralaza.mobile.dataaccess.DataAccess.deleteAllStores();
            da = null;
        }
    }
}
