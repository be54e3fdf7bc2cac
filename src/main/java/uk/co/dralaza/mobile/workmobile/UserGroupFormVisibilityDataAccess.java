/*
 * Keeps one lazily created data access for UserGroupFormVisibilityDataObject records, handed out
 * by get(). It takes its field definitions from the data object, rebuilds stored rows into
 * objects, and rejects saving any other type. deleteUFGVStores opens a fresh instance, deletes
 * each stored record by id, closes it and clears the cached instance.
 */
package uk.co.dralaza.mobile.workmobile;

import java.util.Enumeration;

import uk.co.dralaza.mobile.collections.Hashtable;
import uk.co.dralaza.mobile.dataaccess.DataObject;
import uk.co.dralaza.mobile.dataaccess.impl.DataAccess;

/**
 * Data access for user group form visibility records.
 */
final class UserGroupFormVisibilityDataAccess extends DataAccess {


    private static UserGroupFormVisibilityDataAccess instance;

    private UserGroupFormVisibilityDataAccess() {
        super();
    }

    /**
     * Forget the cached instance and delete all stores.
     */
    public static void deleteAllStores() {
        instance = null;
        // The simple name DataAccess means the imported impl superclass here, so the other
        // package's class must be written out in full.
        uk.co.dralaza.mobile.dataaccess.DataAccess.deleteAllStores();
    }

    /** Delete every user group form visibility record, silently ignoring failures. */
    public static void deleteUFGVStores() {
        // Replaces any cached instance; an exception from open, retrieve or delete ends the loop
        // and is swallowed, so some records may remain, but close still runs.
        instance = new UserGroupFormVisibilityDataAccess();
        UserGroupFormVisibilityDataObject userGrp;
        try {
            instance.open();
            Enumeration allNotes = instance.retrieve();
            while (allNotes.hasMoreElements()) {
                userGrp = (UserGroupFormVisibilityDataObject) allNotes.nextElement();
                instance.delete(userGrp.getId());
            }
        } catch (Exception e) {
            // quiet fail
        } finally {
            try {
                instance.close();
            } catch (Exception e) {
                // quiet fail
            }
        }
        // Cleared so the next get() builds a new instance instead of handing out the closed one.
        instance = null;

    }

    public static uk.co.dralaza.mobile.dataaccess.DataAccess get() {
        if (instance == null) {
            instance = new UserGroupFormVisibilityDataAccess();
        }
        return instance;
    }

    @Override
    protected Hashtable createHashtable() {
        return UserGroupFormVisibilityDataObject.getDefinitions();
    }

    @Override
    public String getTypeName() {
        return "UserGroupFormVisibility";
    }

    @Override
    protected boolean isOpen2() {
        return false;
    }

    @Override
    protected void beforeSave(DataObject dataObjectToSave) {

        // Only UserGroupFormVisibilityDataObject may be saved; null or any other type throws a
        // ClassCastException naming the actual and expected class.
        if ((dataObjectToSave == null) || !(dataObjectToSave instanceof UserGroupFormVisibilityDataObject)) {
            String expectedClassname = UserGroupFormVisibilityDataObject.class.getName();
            throw new ClassCastException("Have " + ((dataObjectToSave == null) ? "null" : dataObjectToSave.getClass().getName()) + ", expect " + expectedClassname);
        }


    }

    @Override
    protected DataObject fromHash(Hashtable h) {
        // Builds an empty object, then fills its user group id and form ids from the stored
        // hashtable, which uses the keys from getDefinitions.
        UserGroupFormVisibilityDataObject d = new UserGroupFormVisibilityDataObject();
        d.initializeFrom(h);
        return d;
    }


}
