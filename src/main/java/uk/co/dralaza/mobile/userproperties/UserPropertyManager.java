package uk.co.dralaza.mobile.userproperties;

import java.util.Enumeration;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.dataaccess.DataAccessException;
import uk.co.dralaza.mobile.ui.Form;
import uk.co.dralaza.mobile.workmobile.WorkMobile;

/**
 * Manages session-level user property properties (linked to the user account)
 * and user property lookups during a forms session.
 */
public final class UserPropertyManager {

    /** The reserved ID for the session's properties. */
    private static final int SESSION_DATA_OBJECT_ID = 1;

    /** The lookup used to hold system properties. */
    private final UserPropertyLookup systemProperties = new UserPropertyLookup();
    /** The lookup used to hold user properties for the session. */
    private final UserPropertyLookup sessionProperties = new UserPropertyLookup();
    /** The lookup used to hold user properties for the current user. */
    private UserPropertyLookup userPropertyLookup = new UserPropertyLookup();
    /** The unique ID of the object where the user's properties are stored. */
    private int dataObjectId = 0;
    /** The user name of the current user. */
    private final String username;

    /**
     * Create a new instance of a property manager for the given user.
     * @param username The user's name.
     */
    public UserPropertyManager(String username) {
        this.username = username;
        // Lookups chain user -> session -> system. A user property hides a session property with
        // the same key, which in turn hides a system property.
        this.sessionProperties.setParent(this.systemProperties);
        this.userPropertyLookup.setParent(this.sessionProperties);
        this.loadUserProperties();
    }

    /**
     * Loads the user properties for the current user.
     */
    private void loadUserProperties() {
        UserPropertiesDataAccess da = (UserPropertiesDataAccess) UserPropertiesDataAccess.get();
        try {
            da.open();
            UserPropertiesDataObject dataObject = null;
            try {
                // An id of zero means the user's record has not been found yet, so all records are
                // scanned.
                if (dataObjectId == 0) {
                    Enumeration e = da.retrieve();
                    while (e.hasMoreElements()) {
                        UserPropertiesDataObject object = (UserPropertiesDataObject) e.nextElement();
                        // The reserved session record also carries a username, so it is skipped
                        // before comparing names.
                        if (object.getId() == UserPropertyManager.SESSION_DATA_OBJECT_ID) {
                            continue;
                        } else if (!this.username.equals(object.getUsername())) {
                            continue;
                        } else {
                            // The first record with this username wins, and its id is kept for
                            // later saves.
                            dataObjectId = object.getId();
                            dataObject = object;
                            break;
                        }
                    }
                } else {
                    dataObject = (UserPropertiesDataObject) da.retrieve(dataObjectId);
                }
                if (dataObject != null) {
                    dataObject.initLookup(this.userPropertyLookup);
                }
            } finally {
                da.close();
            }
        } catch (DataAccessException e) {
            // On failure the store is repaired, and the user lookup keeps whatever it held before.
            Application.log(900, "There was a problem loading UserProperties data for user \""
                    + this.username + "\". Repairing...", e);
            da.repair();
        }
    }

    /**
     * Get properties for use with the given form. This returns a new lookup
     * holding the user's properties, backed by the form's id and name and the
     * session properties.
     * 
     * @return The properties for the form.
     */

    public UserPropertyLookup createTempFormLookup(Form dataGroupDefinition) {
        UserPropertyLookup txUserPropertyLookup = new UserPropertyLookup();
        // The chain is copied user properties -> form.id/form.name -> session -> system. A user
        // property named form.id or form.name therefore hides the form's values.
        txUserPropertyLookup.setParent(this.sessionProperties);
        txUserPropertyLookup.put("form.id", Integer.toString(dataGroupDefinition.getId()));
        txUserPropertyLookup.put("form.name", dataGroupDefinition.getName());
        UserPropertyLookup newLookup = new UserPropertyLookup();
        // This is a copy, so edits to the returned lookup reach the user's properties only through
        // saveUserPropertyLookup(lookup).
        newLookup.overrideDefinitions(this.userPropertyLookup);
        newLookup.setParent(txUserPropertyLookup);
        return newLookup;
    }

    /**
     * @return The user's properties.
     */
    public UserPropertyLookup getUserPropertyLookup() {
        // Returns the live lookup. Changes to it are persisted only by saveUserPropertyLookup.
        return this.userPropertyLookup;
    }

    /**
     * Loads the session properties.
     */
    public void loadSessionProperties() {
        // Cleared first so that a missing record or a failed load leaves no stale session values.
        this.sessionProperties.clearDefinitions();
        UserPropertiesDataAccess da = (UserPropertiesDataAccess) UserPropertiesDataAccess.get();
        try {
            da.open();
            try {
                if (da.recordExists(UserPropertyManager.SESSION_DATA_OBJECT_ID)) {
                    UserPropertiesDataObject object = (UserPropertiesDataObject) da
                            .retrieve(UserPropertyManager.SESSION_DATA_OBJECT_ID);
                    object.initLookup(this.sessionProperties);
                }
            } finally {
                da.close();
            }
        } catch (DataAccessException e) {
            Application.log(900, "There was a problem loading session properties data \""
                    + this.username + "\". Repairing...", e);
            da.repair();
        }
    }

    /**
     * Add a property to use for the current session.
     * 
     * @param key The name of the property.
     * @param value The value of the property.
     */
    public void putSessionProperty(String key, String value) {
        this.sessionProperties.put(key, value);
    }

    /**
     * Add a system property.
     * @param key The property's name.
     * @param value The property's value.
     */
    public void putSystemProperty(String key, String value) {
        this.systemProperties.put(key, value);
    }

    /**
     * Saves the session properties. The session properties data object is
     * stored using a reserved ID.
     */
    public void saveSessionProperties() {
        UserPropertiesDataAccess da;

        if (!WorkMobile.isCn1IOS) {
            da = (UserPropertiesDataAccess) UserPropertiesDataAccess.get();
        } else {
            try {
                da = (UserPropertiesDataAccess) UserPropertiesDataAccess.get();
            } catch (Throwable t) {
                throw null;
            }
        }
        try {
            da.open();
            try {
                UserPropertiesDataObject object;
                if (da.recordExists(UserPropertyManager.SESSION_DATA_OBJECT_ID)) {
                    object = (UserPropertiesDataObject) da.retrieve(UserPropertyManager.SESSION_DATA_OBJECT_ID);
                } else {
                    // Created with the reserved id so that loadSessionProperties finds it through
                    // recordExists.
                    object = new UserPropertiesDataObject(this.username,
                            UserPropertyManager.SESSION_DATA_OBJECT_ID);
                    da.save(object);
                }
                object.initFromLookup(this.sessionProperties);
            } finally {
                da.close();
            }
        } catch (DataAccessException e) {
            if (!WorkMobile.isCn1IOS) {
                Application.log(900,
                        "There was a problem saving UserProperties data for the session. Repairing...", e);
            }
            da.repair();
        }
    }

    /**
     * Saves the current user property lookup.
     */
    public void saveUserPropertyLookup() {
        UserPropertiesDataAccess da = (UserPropertiesDataAccess) UserPropertiesDataAccess.get();
        try {
            da.open();
            try {
                UserPropertiesDataObject dataObject;
                if (this.dataObjectId != 0) {
                    dataObject = (UserPropertiesDataObject) da.retrieve(this.dataObjectId);
                } else {
                    dataObject = new UserPropertiesDataObject(this.username);
                    da.save(dataObject);
                    // The id is assigned by save and cached, so later saves retrieve this record
                    // instead of adding another.
                    this.dataObjectId = dataObject.getId();
                }
                dataObject.initFromLookup(this.userPropertyLookup);
            } finally {
                da.close();
            }
        } catch (DataAccessException e) {
            Application.log(900, "There was a problem saving UserProperties data for user \""
                    + this.username + "\". Repairing...", e);
            da.repair();
        }
    }

    /**
     * Saves the properties of a user.
     * 
     * @param lookup The properties to use as the user's properties.
     */
    public void saveUserPropertyLookup(UserPropertyLookup lookup) {
        // Keeps the same lookup instance, so its parent link to the session properties survives.
        // Only the given lookup's own definitions are taken.
        this.userPropertyLookup.clearDefinitions();
        this.userPropertyLookup.overrideDefinitions(lookup);
        this.saveUserPropertyLookup();
    }


}
