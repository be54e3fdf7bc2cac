/*
 * Holds a form's metadata and its serialized component definitions for storage. It is built from a
 * live Form, written to a Hashtable by toHash, read back by initializeFrom, and turned back into a
 * Form through a FormBuilder in createForm. The KEY_ constants are the hashtable keys, and
 * getDefinitions maps each one to a default value. The form id doubles as the record id, so setId
 * overwrites formId, and archiving is refused.
 */
package uk.co.dralaza.mobile.workmobile;

import java.util.Enumeration;

import uk.co.dralaza.mobile.collections.Hashtable;
import uk.co.dralaza.mobile.dataaccess.DataObject;
import uk.co.dralaza.mobile.dataaccess.PersistenceLookup;
import uk.co.dralaza.mobile.ui.Form;

final class FormDataObject extends DataObject {
    private static final String KEY_ALLOW_SAVE_TO_DRAFTS = "AllowSaveToDrafts";
    private static final String KEY_AUTO_UPLOAD = "AutoUpload";
    private static final String KEY_CUSTOMER_ID = "CustomerId";
    private static final String KEY_DEFINITION_LOOKUP = "DefinitionLookup";
    private static final String KEY_FORM_ID = "FormId";
    private static final String KEY_HAS_SUBFORM = "HasSubForm";
    private static final String KEY_HIDDEN = "Hidden";
    private static final String KEY_IS_SUBFORM = "IsSubForm";
    private static final String KEY_LOCATION_AWARE = "LocationAware";
    private static final String KEY_NAME = "Name";
    private static final String KEY_REVISION = "Revision";
    private static final String KEY_UNIQUE_NAME_FORMULAS = "UniqueNameFormulas";
    /**
     * Defaults to true, matching getDefinitions; every other flag defaults to false.
     */
    private boolean allowSaveToDrafts = true;
    private boolean autoUpload;
    private boolean hasSubForm;
    private boolean hidden;
    private int formId;
    private int revision;
    private boolean isSubForm;
    private boolean locationAware;
    private boolean uniqueNameFormulas;
    private String customerId;
    private String name;
    /**
     * Stored as a byte array under DefinitionLookup. It stays null if no definition was read, and
     * createForm then returns null.
     */
    private PersistenceLookup definitionLookup;

    FormDataObject() {
    }

    /**
     * Copies each property from form and then marks the object dirty.
     */
    public FormDataObject(Form form) {
        formId = form.getId();
        revision = form.getRevision();
        name = form.getName();
        locationAware = form.isLocationAware();
        customerId = form.getCustomerId();
        isSubForm = form.isSubForm();
        hasSubForm = form.getHasSubForm();
        autoUpload = form.isAutoUpload();
        allowSaveToDrafts = form.isAllowSaveToDrafts();
        uniqueNameFormulas = form.isUniqueNameFormulas();
        hidden = form.isHidden();
        getComponentDefinitions(form);
        makeDirty();
    }

    private void getComponentDefinitions(Form form) {
        definitionLookup = form.getDefinition();
    }

    /**
     * Gives each key with its default. The value types are the ones initializeFrom accepts:
     * Integer for FormId and Revision, String for Name and CustomerId, Boolean for the flags, and
     * byte[] for DefinitionLookup.
     */
    protected static Hashtable getDefinitions() {
        Hashtable definitions = new Hashtable();
        definitions.put(KEY_FORM_ID, new Integer(0));
        definitions.put(KEY_REVISION, new Integer(0));
        definitions.put(KEY_NAME, "");
        definitions.put(KEY_LOCATION_AWARE, new Boolean(false));
        definitions.put(KEY_IS_SUBFORM, new Boolean(false));
        definitions.put(KEY_HAS_SUBFORM, new Boolean(false));
        definitions.put(KEY_DEFINITION_LOOKUP, new byte[0]);
        definitions.put(KEY_AUTO_UPLOAD, new Boolean(false));
        definitions.put(KEY_ALLOW_SAVE_TO_DRAFTS, new Boolean(true));
        definitions.put(KEY_UNIQUE_NAME_FORMULAS, Boolean.FALSE);
        definitions.put(KEY_HIDDEN, new Boolean(false));
        definitions.put(KEY_CUSTOMER_ID, "");
        return definitions;
    }

    @Override
    protected void setId(int id) {
        // The store's id and the form id are the same field, so an id assigned here also changes
        // the form id.
        formId = id;
    }

    @Override
    protected void setSys_Archived(boolean archived) {
        // Any attempt to archive throws, and getSys_Archived always reports false.
        throw new IllegalStateException("cannot delete Form record");
    }

    public Form createForm(FormBuilder formBuilder) {
        Form form = null;
        // Without a definition lookup the builder is not called and null is returned.
        if (definitionLookup != null) 
            form = formBuilder.readForm(formId, name, locationAware, isSubForm, hasSubForm, autoUpload, allowSaveToDrafts, uniqueNameFormulas, hidden, definitionLookup, customerId);
        return form;
    }

    public String getCustomerId() {
        return customerId;
    }

    @Override
    public int getId() {
        return formId;
    }

    public String getName() {
        return name;
    }

    public int getRevision() {
        return revision;
    }

    @Override
    public boolean getSys_Archived() {
        return false;
    }

    public boolean hasSubForm() {
        return hasSubForm;
    }

    @Override
    public void initializeFrom(Hashtable data) {
        // Each entry is matched by key and value type. A null value, or a value of an unexpected
        // type, leaves the field as it was; for example, a FormId stored as a String keeps formId
        // at 0.
        Enumeration keys = data.keys();
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            Object value = data.get(key);
            if (value != null) {
                boolean updateFormId = (value instanceof Integer) && key.equals("FormId");
                if (updateFormId) {
                    formId = ((Integer) value).intValue();
                } else {
                    boolean updateRevision = (value instanceof Integer) && key.equals("Revision");
                    if (updateRevision) {
                        revision = ((Integer) value).intValue();
                    } else {
                        boolean updateName = (value instanceof String) && key.equals("Name");
                        if (updateName) {
                            name = (String) value;
                        } else if ((value instanceof String) && key.equals("CustomerId")) {
                            customerId = (String) value;
                        } else if (value instanceof Boolean) {
                            boolean boolValue = ((Boolean) value).booleanValue();
                            if (key.equals("LocationAware")) {
                                locationAware = boolValue;
                            } else if (key.equals("IsSubForm")) {
                                isSubForm = boolValue;
                            } else if (key.equals(KEY_HAS_SUBFORM)) {
                                hasSubForm = boolValue;
                            } else if (key.equals(KEY_AUTO_UPLOAD)) {
                                autoUpload = boolValue;
                            } else if (key.equals(KEY_ALLOW_SAVE_TO_DRAFTS)) {
                                allowSaveToDrafts = boolValue;
                            } else if (key.equals(KEY_UNIQUE_NAME_FORMULAS)) {
                                uniqueNameFormulas = boolValue;
                            } else if (key.equals("Hidden")) {
                                hidden = boolValue;
                            }
                        } else if (WorkMobile.isCn1IOS == false && (value instanceof byte[])) {
                            if (key.equals(KEY_DEFINITION_LOOKUP)) {
                                definitionLookup = PersistenceLookup.createFromByteArray((byte[]) value);
                            }
                        } else if (WorkMobile.isCn1IOS && key.equals(KEY_DEFINITION_LOOKUP)) {
                            try {
                                definitionLookup = PersistenceLookup.createFromByteArray((byte[]) value);
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            }
        }
    }

    public boolean isLocationAware() {
        return locationAware;
    }

    public boolean isSubform() {
        return isSubForm;
    }

    @Override
    public boolean matches(int formId, int revision) {
        // Reports no match whatever id and revision are passed.
        return false;
    }

    public void setIsSubform(boolean isSubform) {
        // Marks the object dirty only when the flag actually changes.
        if (isSubForm != isSubform) {
            isSubForm = isSubform;
            makeDirty();
        }
    }

    @Override
    public Hashtable toHash() {
        // Name, DefinitionLookup and CustomerId are left out when null; every other key is always
        // written.
        Hashtable data = new Hashtable();
        data.put(KEY_FORM_ID, new Integer(formId));
        data.put(KEY_REVISION, new Integer(revision));
        if (name != null) 
            data.put(KEY_NAME, name);
        data.put(KEY_LOCATION_AWARE, new Boolean(locationAware));
        data.put(KEY_IS_SUBFORM, new Boolean(isSubForm));
        data.put(KEY_HAS_SUBFORM, new Boolean(hasSubForm));
        if (definitionLookup != null) 
            data.put(KEY_DEFINITION_LOOKUP, definitionLookup.toByteArray());
        data.put(KEY_AUTO_UPLOAD, new Boolean(autoUpload));
        data.put(KEY_ALLOW_SAVE_TO_DRAFTS, new Boolean(allowSaveToDrafts));
        data.put(KEY_UNIQUE_NAME_FORMULAS, Boolean.valueOf(uniqueNameFormulas));
        data.put(KEY_HIDDEN, new Boolean(hidden));
        if (customerId != null) 
            data.put(KEY_CUSTOMER_ID, customerId);
        return data;
    }
}
