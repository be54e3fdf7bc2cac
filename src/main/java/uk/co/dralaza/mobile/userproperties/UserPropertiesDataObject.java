package uk.co.dralaza.mobile.userproperties;

import java.util.Enumeration;

import uk.co.dralaza.mobile.collections.Hashtable;
import uk.co.dralaza.mobile.dataaccess.DataObject;
import uk.co.dralaza.mobile.dataaccess.PersistenceLookup;
import uk.co.dralaza.mobile.workmobile.WorkMobile;

/**
 * <p>
 * <code>UserPropertiesDataObject</code> represents user property
 * definitions for a given user.
 * </p>
 * 
 */
public final class UserPropertiesDataObject extends DataObject {
    /**
     * A constant for the value of the Username element of session properties.
     */
    public static final String USERNAME_SESSION_PROPERTIES = "";

    /** Key name for the Id element of this DataObject */
    private static final String KEY_ID = "Id";
    /** Key name for the Username element of this DataObject. */
    private static final String KEY_USERNAME = "Username";
    /** Key name for the DefinitionLookup element of this DataObject. */
    private static final String KEY_DEFINITION_LOOKUP = "DefinitionLookup";

    /** Unique identifier */
    private int id = 0;
    /**
     * The name of the user these properties are linked to.
     */
    private String username;
    /** Properties defined for this user */
    private PersistenceLookup definitionLookup;

    /**
     * Creates an empty <code>UserPropertiesDataObject</code>, to be filled by
     * {@link #initializeFrom(Hashtable)}.
     */
    UserPropertiesDataObject() {
    }

    /**
     * Creates a new <code>UserPropertiesDataObject</code> that will cause a new
     * record to be created in the <code>DataStore</code>. <code>id</code> will
     * be set by the <code>DataAccess</code> implementation when
     * <code>save</code> is called.
     * 
     * @param username
     *            the name of the user these properties will be linked to
     */
    public UserPropertiesDataObject(String username) {
        super();
        this.username = username;
    }

    /**
     * Creates a new <code>UserPropertiesDataObject</code> with the given
     * <code>id</code>.
     * 
     * @param username
     *            the name of the user these properties will be linked to
     * @param id
     *            the unique id of the UserPropertiesDataObject.
     */
    public UserPropertiesDataObject(String username, int id) {
        super();
        this.username = username;
        this.id = id;
    }

    protected static Hashtable getDefinitions() {
        Hashtable ht = new Hashtable();
        // The types of these defaults match the instanceof checks in initializeFrom.
        ht.put(KEY_ID, new Integer(0));
        ht.put(KEY_USERNAME, "");
        ht.put(KEY_DEFINITION_LOOKUP, new byte[0]);
        return ht;
    }

    @Override
    protected final void setId(int id) {
        this.id = id;
    }

    @Override
    protected final void setSys_Archived(boolean sys_archived) {
        // These records cannot be archived, and getSys_Archived always reports false.
        throw new IllegalStateException("cannot delete Form record");
    }

    @Override
    public final int getId() {
        return id;
    }

    @Override
    public final boolean getSys_Archived() {
        return false;
    }

    public final String getUsername() {
        return username;
    }

    public void initFromLookup(UserPropertyLookup lookup) {
        // Replaces any earlier contents. Only the lookup's own definitions are copied, not values
        // inherited from its parents.
        definitionLookup = new PersistenceLookup(lookup.size());
        Enumeration keys = lookup.definedKeys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            String value = lookup.get(key);
            definitionLookup.putString(key, value);
        }
        this.makeDirty();
    }

    public void initLookup(UserPropertyLookup lookup) {
        // Does nothing when no lookup has been loaded or set. Values go through put, so keys are
        // lowercased and empty values are dropped.
        if (definitionLookup != null) {
            Enumeration keys = definitionLookup.keys();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                lookup.put(key, this.definitionLookup.getString(key));
            }
        }
    }

    @Override
    public final void initializeFrom(Hashtable h) {
        Enumeration keys = h.keys();
        while (keys.hasMoreElements()) {

            Object key = keys.nextElement();
            Object o = h.get(key);

            // Null values and unrecognised keys are ignored, leaving the field at its current
            // value.
            if (o != null) {

                if ((o instanceof Integer)
                        && (key.equals(KEY_ID))) {
                    id = ((Integer) o).intValue();
                }

                else if ((o instanceof String)
                        && (key.equals(KEY_USERNAME))) {
                    username = (String) o;
                } else if (!WorkMobile.isCn1IOS
                        && (o instanceof byte[])
                        && (key.equals(KEY_DEFINITION_LOOKUP))) {
                    definitionLookup = PersistenceLookup.createFromByteArray((byte[]) o);
                }

                else if (WorkMobile.isCn1IOS
                        && key.equals(KEY_DEFINITION_LOOKUP)) {
                    // On iOS the byte[] type is not checked first. Any exception while decoding,
                    // including a wrong type, is ignored, and definitionLookup keeps its previous
                    // value.
                    try {
                        definitionLookup = PersistenceLookup.createFromByteArray((byte[]) o);
                    } catch (Exception e) {

                    }
                }

            }
        }
    }

    @Override
    public final boolean matches(int key1, int key2) {
        // Always false: this object is never matched on the two integer keys.
        return false;
    }

    @Override
    public final Hashtable toHash() {
        Hashtable ht = new Hashtable();

        ht.put(KEY_ID, new Integer(id));
        ht.put(KEY_USERNAME, username);
        // definitionLookup must have been set by initFromLookup or initializeFrom before this is
        // called.
        ht.put(KEY_DEFINITION_LOOKUP, this.definitionLookup.toByteArray());
        return ht;
    }

}
