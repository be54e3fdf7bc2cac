/*
 * Stores FormDataObject records in a DataAccess store named "Form", and get() hands out a lazily
 * created shared instance. createHashtable supplies the keys and defaults from
 * FormDataObject.getDefinitions. fromHash rebuilds an attached object from a stored hashtable, and
 * beforeSave rejects null or any other type with a ClassCastException. deleteFDStores deletes
 * every record, then drops the instance so the next get() builds a fresh one.
 */
package uk.co.dralaza.mobile.workmobile;

import java.util.Enumeration;

import uk.co.dralaza.mobile.collections.Hashtable;
import uk.co.dralaza.mobile.dataaccess.DataObject;
import uk.co.dralaza.mobile.dataaccess.impl.DataAccess;

final class FormDataAccess extends DataAccess {
    private static FormDataAccess instance;

    private FormDataAccess() {
    }
    
    /**
     * Any exception ends the deletion at that record and is swallowed; close is still attempted in
     * the finally block.
     */
    public static void deleteFDStores() {
    	instance = new FormDataAccess();
		try {
			instance.open();
			Enumeration localRecords = instance.retrieve();
			while (localRecords.hasMoreElements()) {
				FormDataObject fddo = (FormDataObject) localRecords
						.nextElement();
				instance.delete(fddo.getId());
			}

		} catch (Exception ex) {
		} finally {
			try {
				instance.close();
			} catch (Exception e) {
			}
		}
		instance = null;
    }

    public static uk.co.dralaza.mobile.dataaccess.DataAccess get() {
        if (instance == null) {
            instance = new FormDataAccess();
        }

        return instance;
    }

    @Override
    protected Hashtable createHashtable() {
        return FormDataObject.getDefinitions();
    }

    @Override
    public String getTypeName() {
        return "Form";
    }

    @Override
    protected boolean isOpen2() {
        return false;
    }

    @Override
    protected void beforeSave(DataObject object) {
        if ((object == null) || (object instanceof FormDataObject == false)) {
            String expectedName = FormDataObject.class.getName();
            String actualName = object == null ? "null" : object.getClass().getName();
            // For example, saving a null object fails with "Have null, expect" followed by the
            // FormDataObject class name.
            throw new ClassCastException("Have " + actualName + ", expect " + expectedName);
        }
    }

    @Override
    protected DataObject fromHash(Hashtable data) {
        FormDataObject form = new FormDataObject();
        attach(form);
        form.initializeFrom(data);
        return form;
    }
}
