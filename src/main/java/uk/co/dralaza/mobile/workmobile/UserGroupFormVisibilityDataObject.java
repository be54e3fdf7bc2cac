package uk.co.dralaza.mobile.workmobile;

import java.util.Enumeration;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.collections.HashSet;
import uk.co.dralaza.mobile.collections.Hashtable;
import uk.co.dralaza.mobile.dataaccess.DataObject;
import uk.co.dralaza.mobile.dataaccess.PersistenceLookup;

/**
 * <b>Description</b>
 * <p>
 * Tracks what forms a specific user group can see.
 * </p>
 * 
 */
final class UserGroupFormVisibilityDataObject extends DataObject {

    private static final String FIELD_NAME_UserGroupId = "UserGroupId";
    private static final String FIELD_NAME_FormIds = "FormIds";

    public static final int USER_GROUP_UNKNOWN = -1;

    /** The form Ids visible to this user group */
    private PersistenceLookup fieldFormIds = new PersistenceLookup();
    /** The userGroupId to whom this object is tied */
    private int fieldUserGroupId;

    UserGroupFormVisibilityDataObject() {
        super();
    }

    /** Create an instance which represents the specified visible forms for the given user group id. */
    UserGroupFormVisibilityDataObject(int userGroupId, HashSet formIds) {
        this.fieldUserGroupId = userGroupId;
        for (Enumeration e = formIds.elements(); e.hasMoreElements();) {
            Integer id = (Integer) e.nextElement();
            // Each form id is stored under its decimal string as key, e.g. 12 under "12", so the
            // set can be written as one byte array. Duplicate ids collapse to one key.
            this.fieldFormIds.putInt(id.toString(), id);// need pl to be able to write them to DB
        }

    }

    protected static Hashtable getDefinitions() {
        Hashtable retVal = new Hashtable();

        retVal.put(FIELD_NAME_UserGroupId, new Integer(0));
        retVal.put(FIELD_NAME_FormIds, new byte[0]);
        return retVal;
    }

    @Override
    protected void setId(int theFieldId) {
        // The record id is the user group id; setting one sets the other.
        fieldUserGroupId = theFieldId;
    }

    @Override
    protected void setSys_Archived(boolean theFieldSys_Archived) {
        // These records can't be archived, which is why getSys_Archived always returns false.
        throw new IllegalStateException("cannot archive UserGroupFormVisibility records");
    }

    @Override
    public int getId() {
        return fieldUserGroupId;
    }

    @Override
    public boolean getSys_Archived() {
        return false;
    }

    /** Get the user group id to which this object applies. */
    public int getUserGroupId() {
        return fieldUserGroupId;
    }

    /** Get a HashSet of the ids for all forms this user is allowed to view. */
    public HashSet getVisibleFormIdSet() {
        HashSet set = new HashSet();
        // A new set is built on every call, so changing it does not change this object.
        set.addAll(fieldFormIds.elements());
        return set;
    }

    @Override
    public void initializeFrom(Hashtable params) {
        Enumeration keys = params.keys();
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            Object value = params.get(key);
            // Ignore null values.
            if (value != null) {
                // Keys other than UserGroupId and FormIds are ignored.
                if (value instanceof Integer) {
                    if (key.equals(FIELD_NAME_UserGroupId)) {
                        fieldUserGroupId = ((Integer) value).intValue();
                    }

                } else if (!WorkMobile.isCn1IOS && value instanceof byte[]) {
                    if (key.equals(FIELD_NAME_FormIds)) {
                        fieldFormIds = PersistenceLookup.createFromByteArray((byte[]) value);
                    }
                } else {// the case when we are on ios But the fields stored in the DB are in byte format
                    // On iOS the form ids are read in this branch. The cast and parse sit inside
                    // the try, so a value of another type is logged and skipped.
                    try {
                        if (WorkMobile.isCn1IOS && key.equals(FIELD_NAME_FormIds)) {
                            fieldFormIds = PersistenceLookup.createFromByteArray((byte[]) value);
                        }
                    } catch (Exception e) {
                        Application.log(1000, "initializeFrom() method usergroupform class" + e);
                    }
                }

            }
        }
    }

    @Override
    public boolean matches(int otherId, int otherUserGroupm) {
        return false;
    }

    @Override
    public Hashtable toHash() {
        Hashtable retVal = new Hashtable();
        retVal.put(FIELD_NAME_UserGroupId, new Integer(fieldUserGroupId));
        // Form ids are written as serialized lookup bytes, the form initializeFrom reads back.
        retVal.put(FIELD_NAME_FormIds, fieldFormIds.toByteArray());
        return retVal;
    }

}
