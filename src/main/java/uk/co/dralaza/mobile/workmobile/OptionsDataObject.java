/*
 * Keeps a single persistent options record for the app: login details, device and form ids,
 * several flags and a packed table of profile attributes. get() opens the options store once,
 * loads the first stored record or saves a fresh default one, and caches it in static fields until
 * close() clears them. The store moves records as Hashtables: toHash() flattens the fields under
 * the field-name keys, initializeFrom() reads them back by value type, and getDefinitions() gives
 * each key a default of the same type. Profile attributes are kept as bytes, written by
 * setOptionDetails() and decoded by getProfileAttributes().
 */
package uk.co.dralaza.mobile.workmobile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.collections.Hashtable;
import uk.co.dralaza.mobile.dataaccess.DataAccess;
import uk.co.dralaza.mobile.dataaccess.DataAccessException;
import uk.co.dralaza.mobile.dataaccess.DataObject;

final class OptionsDataObject extends DataObject {

    /**
     * These keys are shared by getDefinitions, toHash and initializeFrom; renaming one changes the
     * stored key, so records saved under the old name would no longer load into that field.
     */
    private static final String FIELD_NAME_ID = "OptionsID";
    private static final String FIELD_NAME_MOBILE_USER_ID = "MobileUserId";
    private static final String FIELD_NAME_USERNAME = "Username";
    private static final String FIELD_NAME_UserGroupId = "UserGroupId";

    private static final String FIELD_NAME_PASSWORD_ENCRYPTED = "PasswordEncrypted";
    private static final String FIELD_NAME_VERSION = "Version";
    private static final String FIELD_NAME_PROFILE_ATTRIBUTES = "ProfileAttributes";
    private static final String FIELD_NAME_MOBILE_REVISION_NUMBER = "MobileRevisionNumber";
    private static final String FIELD_NAME_REMEMBER_ME = "RememberMe";
    private static final String FIELD_NAME_DEVICE_ID = "DeviceID";
    private static final String FIELD_NAME_LOGON_FORM_ID = "LogonFormID";
    private static final String FIELD_NAME_PREVIOUS_TRIAL_LOGIN_SUCCESSFUL = "PreviousTrialLoginSuccessful";
    private static final String FIELD_NAME_BACKUP = "BackupSupported";
    private static final String FIELD_NAME_SENT_FOLDER_ENABLED = "SentFolderEnabled";
	
    /**
     * Shared by every caller: get() fills both, and close() closes the store and drops the cached
     * record.
     */
    private static DataAccess dataAccess = null;
    private static OptionsDataObject instance = null;

    /**
     * Opens the store lazily on the first call; later calls return the cached object without
     * touching the store until close() resets it. Only the first retrieved record is used, and an
     * empty store gets one default record saved. Runtime store failures are rethrown as the
     * checked DataAccessException.
     */
    public static OptionsDataObject get() throws DataAccessException {
        if (instance == null) {
            dataAccess = OptionsDataAccess.get();
            dataAccess.open();

            try {
                final Enumeration elements = dataAccess.retrieve();
                if(elements.hasMoreElements()) {
                    instance = (OptionsDataObject)elements.nextElement();
                } else {
                    instance = new OptionsDataObject();
                    dataAccess.save(instance);
                }
            } catch (final DataAccess.DataAccessRuntimeException ex) {
                throw new DataAccessException(ex);
            }
        }
        return instance;
    }

    /**
     * Although it is an instance method, it acts on the shared static state, so the next get()
     * reopens the store and reloads the record. Calling it twice without a get() in between throws
     * IllegalStateException.
     */
    public void close() {
        if (instance == null) {
            throw new IllegalStateException("options already closed");
        }
        
        dataAccess.close();
        instance = null;
    }

    /**
     * Each key maps to a default whose type matches what toHash puts under it: Integer for ids and
     * counters, String for text, byte[] for profile attributes and Boolean for flags. A new table
     * is built on every call.
     */
    protected static Hashtable getDefinitions() {
        final Hashtable fieldDefinitions = new Hashtable();

        fieldDefinitions.put(FIELD_NAME_ID, new Integer(0));
        fieldDefinitions.put(FIELD_NAME_MOBILE_USER_ID, new Integer(0));
        fieldDefinitions.put(FIELD_NAME_USERNAME, "");
        fieldDefinitions.put(FIELD_NAME_UserGroupId, new Integer(0));
        fieldDefinitions.put(FIELD_NAME_PASSWORD_ENCRYPTED, "");
        fieldDefinitions.put(FIELD_NAME_VERSION, "");
        fieldDefinitions.put(FIELD_NAME_PROFILE_ATTRIBUTES, new byte[0]);
        fieldDefinitions.put(FIELD_NAME_MOBILE_REVISION_NUMBER, new Integer(0));
        fieldDefinitions.put(FIELD_NAME_REMEMBER_ME, new Boolean(false));
        fieldDefinitions.put(FIELD_NAME_DEVICE_ID, "");
        fieldDefinitions.put(FIELD_NAME_LOGON_FORM_ID, new Integer(0));
        fieldDefinitions.put(FIELD_NAME_PREVIOUS_TRIAL_LOGIN_SUCCESSFUL, new Boolean(false));
        fieldDefinitions.put(FIELD_NAME_BACKUP, new Boolean(false));
        fieldDefinitions.put(FIELD_NAME_SENT_FOLDER_ENABLED, new Boolean(false));

        return fieldDefinitions;
    }

    public boolean getBackupSupport() {
    	return fieldbackupsupport;
    }
    
    public String getDeviceID() {
        return fieldDeviceID;
    }

    public String getEncryptedPassword() {
        return fieldPasswordEncrypted;
    }

    @Override
    public int getId() {
        return fieldOptionsID;
    }

    public int getLogonFormId() {
        return fieldLogonFormId;
    }
    
    public int getMobileRevisionNumber() {
        return fieldMobileRevisionNumber;
    }

    public int getMobileUserId() {
        return fieldMobileUserId;
    }

    public boolean getPreviousTrialLoginSuccessful() {
        return fieldPreviousTrialLoginSuccessful;
    }

    /**
     * Decodes the layout written by setOptionDetails: a 4-byte count, then a 4-byte int key and a
     * 1-byte boolean for each entry. For example {7=true, 9=false} takes 4 + 2*5 = 14 bytes. A
     * null field gives an empty table. An empty array, the default from getDefinitions, has no
     * count to read, so readInt throws EOFException to the caller.
     */
    public Hashtable getProfileAttributes() throws IOException {
        Hashtable table = new Hashtable();
        if (fieldProfileAttributes != null) {
            final ByteArrayInputStream baos = new ByteArrayInputStream(fieldProfileAttributes);
            final DataInputStream dis = new DataInputStream(baos);
            try {
                int count = dis.readInt();
                table = new Hashtable(count);

                for (int i = 0; i < count; i++) {
                    Integer key = new Integer(dis.readInt());
                    Boolean value = new Boolean(dis.readBoolean());
                    table.put(key, value);
                }
            } finally {
                dis.close();
            }
        }
        return table;
    }

    public boolean getRememberMe() {
        return fieldRememberMe;
    } 
   
    public boolean getSentFolderEnabled() {
        return fieldsentfolderenabled;
    }
   
    /**
     * The options record is never reported as archived, and setSys_Archived refuses to change
     * that.
     */
    @Override
    public boolean getSys_Archived() {
        return false;
    }

    public int getUserGroupId() {
        return fieldUserGroupId;
    }

    public String getUsername() {
        return fieldUsername;
    }

    public String getVersion() {
        return fieldVersion;
    }

    @Override
    public void initializeFrom(final Hashtable hash) {
        Object key;
        Object value;
        final Enumeration keys = hash.keys();
        
        while (keys.hasMoreElements()) {
            key = keys.nextElement();
            value = hash.get(key);
            
            if (value instanceof Integer) {
                if (key.equals(FIELD_NAME_ID)) {
                    fieldOptionsID = ((Integer)value).intValue();
                } else if (key.equals(FIELD_NAME_MOBILE_USER_ID)) {
                    fieldMobileUserId = ((Integer)value).intValue();
                } else if (key.equals(FIELD_NAME_MOBILE_REVISION_NUMBER)) {
                    fieldMobileRevisionNumber = ((Integer)value).intValue();
                } else if (key.equals(FIELD_NAME_UserGroupId)) {
                    fieldUserGroupId = ((Integer) value).intValue();
                } else if (key.equals(FIELD_NAME_LOGON_FORM_ID)) {
                    fieldLogonFormId = ((Integer) value).intValue();
                }
            } else if (value instanceof String) {				
                if (key.equals(FIELD_NAME_USERNAME)) {
                    fieldUsername = (String)value;
                } else if (key.equals(FIELD_NAME_PASSWORD_ENCRYPTED)) {
                    fieldPasswordEncrypted = (String)value;
                } else if (key.equals(FIELD_NAME_VERSION)) {
                    fieldVersion = (String)value;
                } else if (key.equals(FIELD_NAME_DEVICE_ID)) {
                    fieldDeviceID = (String)value;
                }
            } else if (!WorkMobile.isCn1IOS && value instanceof byte[]) {
                if (key.equals(FIELD_NAME_PROFILE_ATTRIBUTES)) {
                    fieldProfileAttributes = (byte[])value;
                }		
            } else if (value instanceof Boolean) {
                if (key.equals(FIELD_NAME_REMEMBER_ME)) {
                    fieldRememberMe = ((Boolean) value).booleanValue();
                } else if (key
                        .equals(FIELD_NAME_PREVIOUS_TRIAL_LOGIN_SUCCESSFUL)) {
                    fieldPreviousTrialLoginSuccessful = ((Boolean) value)
                            .booleanValue();
                } else if (key.equals(FIELD_NAME_BACKUP)) {
                	fieldbackupsupport=((Boolean) value).booleanValue();
                } else if (key.equals(FIELD_NAME_SENT_FOLDER_ENABLED)) {
                	fieldsentfolderenabled=((Boolean) value).booleanValue();
                }
            }  else if (WorkMobile.isCn1IOS && key.equals(FIELD_NAME_PROFILE_ATTRIBUTES)) {
            	try {
            		fieldProfileAttributes = (byte[])value;
            	} catch (Exception ex) {
            		// values of another type are ignored
            	}
            }
        }
    }

    /**
     * Always returns false, whatever the arguments.
     */
    @Override
    public boolean matches(final int id, final int mobileUserId) {
        return false;
    }

    @Override
    protected void setId(final int id) {
        fieldOptionsID = id;
    }

    /**
     * Replaces every stored field except the id, then packs attributes and marks the object dirty.
     * attributes must be non-null, with Integer keys and non-null Boolean values: a null table
     * fails at size(), a wrong type fails the casts, and a null value fails when unboxed for
     * writeBoolean. None of these is caught here, so the scalar fields have already changed when
     * they throw.
     */
    public void setOptionDetails(final String username, final int mobileUserId
            , final int userGroupId,
    		final String encryptedPassword, final String version
            , final Hashtable attributes, final int mobileRevisionNumber
            , final boolean rememberMe, final String deviceId
            , final int logonFormId
            , final boolean previousTrialLoginSuccessful
            , final boolean backupsupport
            , final boolean sentfolderenabled) {
        fieldUsername = username;
        fieldMobileUserId = mobileUserId;
        fieldUserGroupId = userGroupId;
        fieldPasswordEncrypted = encryptedPassword;
        fieldVersion = version;
        fieldMobileRevisionNumber = mobileRevisionNumber;
        fieldRememberMe = rememberMe;
        fieldDeviceID = deviceId;
        fieldLogonFormId = logonFormId; 
        fieldPreviousTrialLoginSuccessful = previousTrialLoginSuccessful;
        fieldbackupsupport=backupsupport;
        fieldsentfolderenabled=sentfolderenabled;

        try {
            final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            final DataOutputStream dos = new DataOutputStream(outputStream);

            try {
                // The count is written before the entries and the loop writes exactly size()
                // pairs, so getProfileAttributes reads the same number back.
                dos.writeInt(attributes.size());

                final Enumeration keys = attributes.keys();
                Integer key;
                Boolean value;

                while (keys.hasMoreElements()) {
                    key = (Integer)keys.nextElement();
                    value = (Boolean)attributes.get(key);

                    dos.writeInt(key);
                    dos.writeBoolean(value);
                }
            } finally {
                dos.close();
            }

            // Reached only when writing succeeded; after an IOException the previous bytes are
            // kept and the error is logged.
            fieldProfileAttributes = outputStream.toByteArray();
        } catch (IOException e) {
            Application
                    .log(
                            1000,
                            "Unexpected error while writing profile attributes."
                                    , e);
        }

        // Runs even when packing failed, so the scalar changes are still marked.
        makeDirty();
    }

    @Override
    protected void setSys_Archived(final boolean sys_Archived) {
        throw new IllegalStateException("cannot delete options record");
    }

    /**
     * Null Strings and a null byte array are left out rather than stored as null values. Ints and
     * booleans are always written, so the table holds between 9 and 14 entries.
     */
    @Override
    public Hashtable toHash() {
        final Hashtable returnHash = new Hashtable();

        returnHash.put(FIELD_NAME_ID, new Integer(fieldOptionsID));
        if (fieldUsername != null){
            returnHash.put(FIELD_NAME_USERNAME, fieldUsername);
        }
        returnHash.put(FIELD_NAME_MOBILE_USER_ID
                , Integer.valueOf(fieldMobileUserId));
        returnHash.put(FIELD_NAME_UserGroupId, new Integer(fieldUserGroupId));
        if (fieldPasswordEncrypted != null){
            returnHash.put(FIELD_NAME_PASSWORD_ENCRYPTED, fieldPasswordEncrypted);
        }
        if (fieldVersion != null){
            returnHash.put(FIELD_NAME_VERSION, fieldVersion);
        }
        if (fieldProfileAttributes != null){
            returnHash.put(FIELD_NAME_PROFILE_ATTRIBUTES, fieldProfileAttributes);
        }
        returnHash.put(FIELD_NAME_MOBILE_REVISION_NUMBER
                , new Integer(fieldMobileRevisionNumber));
        returnHash.put(FIELD_NAME_REMEMBER_ME, new Boolean(fieldRememberMe));
        if (fieldDeviceID != null){
            returnHash.put(FIELD_NAME_DEVICE_ID, fieldDeviceID);
        }
        returnHash.put(FIELD_NAME_LOGON_FORM_ID, new Integer(fieldLogonFormId));        
        returnHash.put(FIELD_NAME_PREVIOUS_TRIAL_LOGIN_SUCCESSFUL
                , new Boolean(fieldPreviousTrialLoginSuccessful));
        returnHash.put(FIELD_NAME_BACKUP, new Boolean(fieldbackupsupport));
        
        returnHash.put(FIELD_NAME_SENT_FOLDER_ENABLED, new Boolean(fieldsentfolderenabled));

        return returnHash;
    }

    // Fields
    private int fieldOptionsID;
    private String fieldUsername;
    private int fieldMobileUserId;
    /**
     * Starts at -1 for a new object, while getDefinitions lists 0 as the default; setOptionDetails
     * or initializeFrom overwrites it.
     */
    private int fieldUserGroupId = -1;
    private String fieldPasswordEncrypted;
    private String fieldVersion;
    /**
     * Null until set or loaded, and decoded again on every getProfileAttributes call.
     */
    private byte[] fieldProfileAttributes;
    private int fieldMobileRevisionNumber;

    private boolean fieldRememberMe;
    private String fieldDeviceID;
    private int fieldLogonFormId;
    private boolean fieldPreviousTrialLoginSuccessful;
    private boolean fieldbackupsupport;
    private boolean fieldsentfolderenabled;
   

}
