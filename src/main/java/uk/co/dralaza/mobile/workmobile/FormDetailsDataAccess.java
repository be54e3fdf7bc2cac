/*
 * Stores form detail records through the inherited DataAccess machinery and keeps two in-memory
 * maps linking each base record id to its autosave record id and back. The maps are filled as
 * objects are retrieved, trimmed when records are deleted, written into the store's default bytes
 * by getDefaultBytes and read back once in onBytesLoaded. One shared instance is created lazily by
 * get(), and kill() and deleteFDDStores() both leave it null. Lookups with no link give 0.
 */
package uk.co.dralaza.mobile.workmobile;

import java.util.Enumeration;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.collections.Hashtable;
import uk.co.dralaza.mobile.collections.IntLookup;
import uk.co.dralaza.mobile.dataaccess.DataObject;
import uk.co.dralaza.mobile.dataaccess.PersistenceLookup;
import uk.co.dralaza.mobile.dataaccess.impl.DataAccess;

public class FormDetailsDataAccess extends DataAccess implements UserFormRecordDataAccess {
	/**
	 * Keys under which each map's serialized bytes sit inside the PersistenceLookup metadata blob;
	 * getDefaultBytes and onBytesLoaded must use the same pair.
	 */
	private static final String KEY_AUTOSAVE_RECORD_ID_LOOKUP = "AutosaveRecordIdLookup";
	private static final String KEY_BASE_RECORD_ID_LOOKUP = "BaseRecordIdLookup";
	private static FormDetailsDataAccess instance;
	
	// Base record id -> autosave record id, and autosave record id -> base record id
	private IntLookup baseRecordIdLookup;
	/**
	 * Keyed by base record id, giving the autosave record id; a base record with no autosave can
	 * map to 0.
	 */
	private IntLookup autosaveRecordIdLookup;
	private boolean metadataLoaded;
	
	protected FormDetailsDataAccess() {
		baseRecordIdLookup = new IntLookup();
		autosaveRecordIdLookup = new IntLookup();
	}
	
	/**
	 * Replaces the shared instance with a fresh one, opens it and deletes every retrieved record
	 * by id. Any exception stops the loop and is only logged, close is still tried, and the
	 * instance ends null so the next get() builds a new one.
	 */
	public static void deleteFDDStores() {
		instance = new FormDetailsDataAccess();
		try {
			instance.open();
			Enumeration elements = instance.retrieve();
			while (elements.hasMoreElements()) {
				FormDetailsDataObject element = (FormDetailsDataObject) elements.nextElement();
				instance.delete(element.getId());
			}
		} catch (Exception e) {
			Application.log(1000, "DeleteFddstores() method " + e);
		} finally {
			try {
				instance.close();
			} catch (Exception e) {
				Application.log(1000, "deleteFddStored() method formdetails " + e);
			}
		}
		
		instance = null;
		
	}

	
	/**
	 * Returns the same instance on every call until kill() or deleteFDDStores() sets the field
	 * back to null.
	 */
	public static uk.co.dralaza.mobile.dataaccess.DataAccess get() {
		
		if (FormDetailsDataAccess.instance == null) {
			FormDetailsDataAccess.instance = new FormDetailsDataAccess();
		}
		return FormDetailsDataAccess.instance;
	}
	
	

	/**
	 * Repair failures are logged, not thrown, and the instance is cleared either way.
	 */
	public static void kill() {
		if (instance != null) {
			try {

				instance.repair();
			} catch (Exception e) {
				Application.log(1000, "kill method " + e);
			}

		}
		instance = null;
	}
	
	@Override
	protected void prepareStore() {
		super.prepareStore();
		// Clearing here keeps links from a store's earlier contents out of the freshly prepared
		// store.
		baseRecordIdLookup.clear();
		autosaveRecordIdLookup.clear();
	}
	
	@Override
	protected void onBytesLoaded(byte[] bytes) {
		
		// Only the first call restores the maps; later byte loads leave them as they are.
		if (!metadataLoaded) {
			metadataLoaded = true;
			PersistenceLookup frd = PersistenceLookup.createFromByteArray(bytes);
			byte[] baseRecordIdLookupBytes = frd.getByteArray(KEY_BASE_RECORD_ID_LOOKUP);
			baseRecordIdLookup = IntLookup.deserialize(baseRecordIdLookupBytes);
	
			byte[] autosaveRecordIdLookupBytes = frd.getByteArray(KEY_AUTOSAVE_RECORD_ID_LOOKUP);
			autosaveRecordIdLookup = IntLookup.deserialize(autosaveRecordIdLookupBytes);
		}
	}
	
	@Override
	protected Hashtable createHashtable() {
		return FormDetailsDataObject.getDefinitions();
	}
	
	@Override
	public int getAutosaveRecordId(int baseRecordId) {
		// A missing key and a stored 0 both come back as 0.
		Integer res = autosaveRecordIdLookup.get(baseRecordId);
		if (res != null) {
			return res.intValue();
		} else {
			return 0;
		}
	}
	
	@Override
	public int getBaseRecordId(int autosaveRecordId) {
		Integer res = baseRecordIdLookup.get(autosaveRecordId);
		if (res != null) {
			return res.intValue();
		} else {
			return 0;
		}
	}
	
	@Override
	public String getTypeName() {
		return "FormDetails";
	}
	
	@Override
	protected boolean isOpen2() {
		return true;
	}
	
	@Override
	protected void onRecordDeleted(int id) {
		super.onRecordDeleted(id);
		// The id is tested in both maps because a deleted record may be either side of a link.
		// With base 5 linked to autosave 9, deleting 5 or 9 removes both 5->9 and 9->5.
		Integer baseId = new Integer(id);
		if (baseRecordIdLookup.containsKey(baseId)) {
			Integer linkedBaseId = baseRecordIdLookup.remove(baseId);
			autosaveRecordIdLookup.remove(linkedBaseId);
		}
		if (autosaveRecordIdLookup.containsKey(baseId)) {
			Integer linkedAutosaveId = autosaveRecordIdLookup.remove(baseId);
			baseRecordIdLookup.remove(linkedAutosaveId);
		}
	}
	
	@Override
	protected byte[] getDefaultBytes() {
		// Mirrors onBytesLoaded, packing both maps under their keys.
		PersistenceLookup restorableInstance = new PersistenceLookup();
		restorableInstance.putByteArray(KEY_BASE_RECORD_ID_LOOKUP, baseRecordIdLookup.serialize());
		restorableInstance.putByteArray(KEY_AUTOSAVE_RECORD_ID_LOOKUP, autosaveRecordIdLookup.serialize());
		return restorableInstance.toByteArray();
	}
	
	@Override
	protected void onObjectRetrieved(DataObject obj) {
		super.onObjectRetrieved(obj);
		FormDetailsDataObject formDetails = (FormDetailsDataObject) obj;
		Integer baseRecordId = null;
		Integer autosaveRecordId = null;
		
		// An autosave record 9 with base 5 yields the links 5->9 and 9->5.
		if (formDetails.isAutosave()) {
			baseRecordId = new Integer(formDetails.getAutosaveBaseRecordId());
			autosaveRecordId = new Integer(formDetails.getId());
		} else {
			baseRecordId = new Integer(formDetails.getId());
			autosaveRecordId = new Integer(0);
		}
		
		if (baseRecordId.intValue() == 0 && baseRecordIdLookup.containsKey(autosaveRecordId)) {
			baseRecordId = baseRecordIdLookup.get(autosaveRecordId);
		}
		
		// A plain record 5 arrives with autosave id 0; an existing link 5->9 is reused so the put
		// below does not overwrite it with 0.
		if (autosaveRecordId.intValue() == 0 && autosaveRecordIdLookup.containsKey(baseRecordId)) {
			autosaveRecordId = autosaveRecordIdLookup.get(baseRecordId);
		}
		
		if (baseRecordId.intValue() != 0) {
			autosaveRecordIdLookup.put(baseRecordId, autosaveRecordId); 
		}
		
		if (autosaveRecordId.intValue() != 0) {
			baseRecordIdLookup.put(autosaveRecordId, baseRecordId); 
		}
	}
	
	@Override
	protected void beforeSave(DataObject obj) {
		// Saving anything but a FormDetailsDataObject, null included, throws a ClassCastException
		// naming both classes.
		if (obj == null || !(obj instanceof FormDetailsDataObject)) {
			String expected = FormDetailsDataObject.class.getName();
			String actual = obj == null ? "null" : obj.getClass().getName();
			throw new ClassCastException("Have " + actual + ", expect " + expected);
		}
	}
	
	@Override
	protected DataObject fromHash(Hashtable hashtable) {
		FormDetailsDataObject record = new FormDetailsDataObject();
		record.initializeFrom(hashtable);
		return record;
	}
}
