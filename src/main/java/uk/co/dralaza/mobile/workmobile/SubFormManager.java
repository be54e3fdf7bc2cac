package uk.co.dralaza.mobile.workmobile;

import java.util.Enumeration;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.collections.HashSet;
import uk.co.dralaza.mobile.collections.Hashtable;
import uk.co.dralaza.mobile.collections.Vector;
import uk.co.dralaza.mobile.dataaccess.DataAccess;
import uk.co.dralaza.mobile.dataaccess.DataAccessException;
import uk.co.dralaza.mobile.ui.Form;
import uk.co.dralaza.mobile.utils.Collections;

/**
 * Provides services to manage subform records - a data set consisting of subform
 * records for an associated form record and provides efficient access to the subform
 * records. Callers can request arbitrary subform record ids and this class will cache
 * hits for performance.
 */
public final class SubFormManager
{
	/**
	 * Cache cap. Once 20 records are held, adding another evicts the one added earliest.
	 */
	private final static int CACHE_SIZE = 20;
	
    /**
     * Ids known to this manager. getRecordIdsForLegacyRecord scans only these, not the whole
     * store.
     */
    private final HashSet allRecordIds = new HashSet();
    private final Vector cachedRecords = new Vector(CACHE_SIZE);
    private final FormDetailsDataAccess formDetailsDataAccess;
    
    /**
     * Create a manager that uses the specified DataAccess object to manage it's
     * records.
     * 
     * @param formDetailsDataAccess The {@link FormDetailsDataAccess} to use.
     */
    public SubFormManager(FormDetailsDataAccess formDetailsDataAccess)
    {
    	this.formDetailsDataAccess = formDetailsDataAccess;
    }
    
    /**
     * Create a lookup table of the records for the specified record Ids.
     * 
     * @param recordIds Vector - A vector of Integer subform record Ids to populate the
     *   lookup with.
     *   
     * @return Hashtable - A mapping of FormDetailsDataObject subform records to their
     *   Ids - i.e. Hashtable keys are of type Integer and the values correspond to
     *   subform FormDetailsDataObject records.
     *   
     * @throws DataAccessException If an error occurred accessing the FormDetails
     *   records.
     */
    private Hashtable createRecordLookup(Vector recordIds)
    		throws DataAccessException
    {
    	// The first pass pairs each autosave subform record with at most one non-autosave subform
    	// record of the same form id. This happens only when the autosave record's base id is
    	// nonzero and equal to its own id. The second pass builds the lookup from existing
    	// records, excluding those marked. Ids that do not exist are logged and skipped.
    	Hashtable lookup = new Hashtable(recordIds.size());

        try
        {
            // So first identify which subform record Id's to delete:
        	formDetailsDataAccess.open();
        	try
            {
            	Vector recordsToDelete = new Vector();
            	
                Enumeration recordEnum = recordIds.elements();
                while(recordEnum.hasMoreElements())
                {
                	Integer recordId = (Integer) recordEnum.nextElement();
                	if(formDetailsDataAccess.recordExists(recordId.intValue()) == true)
                	{
                    	FormDetailsDataObject recordI = (FormDetailsDataObject) formDetailsDataAccess.retrieve(recordId.intValue());
                        if(recordI.isSubform() == true &&
                        	recordI.isAutosave() == true)
                        {
                        	Enumeration recordEnum2 = recordIds.elements();
                        	while(recordEnum2.hasMoreElements() == true)
                        	{
                            	Integer recordId2 = (Integer) recordEnum2.nextElement();
                            	if(formDetailsDataAccess.recordExists(recordId2.intValue()) == true)
                            	{
                                	FormDetailsDataObject recordJ = (FormDetailsDataObject) formDetailsDataAccess.retrieve(recordId2.intValue());
                                	if(recordJ.isSubform() == true &&
                                			recordJ.isAutosave() == false &&
                                            recordJ.getFormId() == recordI.getFormId() == true &&
                                            recordI.getAutosaveBaseRecordId() != 0 &&
                                            recordI.getAutosaveBaseRecordId() == recordI.getId())
                                    {
	                	        		Integer recordToDelete = new Integer(recordJ.getId());
	                	        		recordsToDelete.addElement(recordToDelete);
	                	        		 // Only the first matching partner is marked for each
	                	        		 // autosave record.
	                	        		 break;
                                    }
                            	}
                        	}
                        }
                	}
                }
                
                // Create a lookup table of all subform FormDetails records
                recordEnum = recordIds.elements();
                while(recordEnum.hasMoreElements())
                {
                	Integer recordId = (Integer) recordEnum.nextElement();
                	if(formDetailsDataAccess.recordExists(recordId.intValue()) == true)
                	{
	                	FormDetailsDataObject recordObject = (FormDetailsDataObject) formDetailsDataAccess.retrieve(recordId.intValue());
	    	    		// Despite the name, true means the record goes into the lookup. It becomes
	    	    		// false when the id is marked for deletion.
	    	    		boolean delete = true;
	    	    		for(int i2=0; i2<recordsToDelete.size(); i2++)
	    	    		{
	    	    			Integer recordToDelete = (Integer) recordsToDelete.elementAt(i2);
	    	    			if(recordId.intValue() == recordToDelete.intValue())
	    	    			{
	    	    				delete = false;
	    	    				break;
	    	    			}		
	    	    		}
	    	    		
		    	    	if(delete == true)
		    	    	{
		    	            lookup.put(recordId, recordObject);
		    	    	}
                	}
                	else
                	{
                        Application.log(900,
                                "Missing subform record: " + recordId);
                	}
                	
        	    	for(int i2=0; i2<recordsToDelete.size(); i2++)
        	    	{
        	    		Integer recordToDelete = (Integer) recordsToDelete.elementAt(i2);
                    	formDetailsDataAccess.delete(recordToDelete);
        	    	}
            	}
            }
            finally
            {
            	formDetailsDataAccess.close();
            }
        }
        catch(DataAccessException ex)
        {
            Application.log(900,
                         "Failed to retrieve subform record.",ex);

            // Repairs before rethrowing, so later access can work while the caller still sees the
            // failure.
            repairDataAccess();
            throw ex;
        }

        return lookup;
    }
	
	/**
	 * Test if a given subform data object contains a subform database record that has
	 * been created by legacy filler software, i.e. a subform record having a -1
	 * 'Parent Form Action ID' value.
	 * 
	 * @param subformRecord The subform data object to test.
	 * 
	 * @return Whether or not this looks like a dodgy (out of date) subform record.
	 */ 
	public static boolean recordIsLegacyOrphan(FormDetailsDataObject subformRecord)
	{
		// A parent form action id of -1 marks records written by legacy software.
		return subformRecord.isSubform() == true && 
			subformRecord.getParentFormActionID() == -1;
	}
    
    /**
     * Repair data access and log the incident.
     */
    private void repairDataAccess()
    {
        // Repairs the store, logs it, and queues a user notice.
        formDetailsDataAccess.repair();
        Application.log(1000, "Repaired DataAccess: " +
                                 formDetailsDataAccess.getTypeName(), null);
        Application.getDisplayManager().showInformationLater(Application
                                 .getText("APP_ERROR_DATA_REPAIRED"));
    }
	
	/**
	 * Add given subform record to cache.
	 * 
	 * @param formDetailsDataObject FormDetailsDataObject record to add.
	 */
	public void addRecord(FormDetailsDataObject formDetailsDataObject)
	{
        // A null record is ignored. Id 0 means the record has not been saved yet, so it is
        // rejected.
        if(formDetailsDataObject == null)
        {
            return;
        }
        
        if(formDetailsDataObject.getId() == 0)
        {
            throw(new IllegalArgumentException(
                "record must have an assigned record id!"));
        }
        
        // Update cache
        allRecordIds.add(new Integer(formDetailsDataObject.getId()));
        // Removing first means re-adding a cached record moves it to the newest end instead of
        // duplicating it.
        cachedRecords.removeElement(formDetailsDataObject);
        if(cachedRecords.size() >= CACHE_SIZE)
        {
            // evict the oldest cached value
            cachedRecords.removeElementAt(0);
        }
        cachedRecords.addElement(formDetailsDataObject);
	}
	
	/**
	 * Clears all record Ids and cached records.
	 */
	public void clear()
	{
        // Clears ids and cache only. Stored records are untouched.
        allRecordIds.clear();
        cachedRecords.removeAllElements();
	}
	
	/**
	 * Clear cached data.
	 */    
	public void clearCache()
	{
        // NOTE: does not clear persisted data
		cachedRecords.removeAllElements();
	}

	/**
	 * Copy subform records associated with specified subform recordset data object.
	 * 
	 * @param subformData SubformOwnershipData object which describes the working subform records.
	 */
	public SubformOwnershipData copySubforms(final SubformOwnershipData subformData)
    throws DataAccessException
	{
		// Each existing record is duplicated and saved under a new id. addRecord throws if save
		// left the id at 0. Missing records are logged and skipped, so the copy may hold fewer ids
		// than the source. On failure the store is repaired and the exception rethrown.
		SubformOwnershipData copy = new SubformOwnershipData();
		try
        {
			formDetailsDataAccess.open();
			try
			{
	            Enumeration subformFieldIds = subformData.getSubformRecordOwningFieldIds();
	            while(subformFieldIds.hasMoreElements())
	            {
	            	int subformFieldId = ((Integer) subformFieldIds.nextElement()).intValue();
	            	Enumeration subformRecordIds = subformData.getSubformRecordIdsForField(subformFieldId);
	            	while(subformRecordIds.hasMoreElements())
	            	{
	            		int subformRecordId = ((Integer) subformRecordIds.nextElement()).intValue();
	                	if(formDetailsDataAccess.recordExists(subformRecordId) == true)
	                	{
			                // Add a new record to the copy
			                FormDetailsDataObject copyRecord = (FormDetailsDataObject) formDetailsDataAccess.retrieve(subformRecordId);
			                FormDetailsDataObject copyRecordNew = new FormDetailsDataObject(copyRecord);
			                formDetailsDataAccess.save(copyRecordNew);
			                
			                // Add record to shadow copy
			                copy.addRecordId(copyRecordNew.getId(), subformFieldId);
			                
			                // Add record to recordset
			                addRecord(copyRecordNew);
	                	}
	                	else
	                	{
	                        Application.log(900,
	                                "Missing subform record: " + subformRecordId);
	                	}
	            	}
	            }
			}
			finally
			{
				formDetailsDataAccess.close();
			}
        }
        catch(DataAccessException ex)
        {
            Application.log(1000,
                "Failed to copy subform records.",ex);

            repairDataAccess();
            throw ex;
        }

        return copy;
	}
	
	/**
	 * Create and return a working copy of subform data.
	 * 
	 * @param parentForm The form owning the subforms.
	 * @param subformOwnershipData SubformOwnershipData object describing the subform records.
	 */
    public WorkingCopySubFormData createWorkingCopyData(Form parentForm,
                                                        SubformOwnershipData subformOwnershipData)
    	throws DataAccessException
    {
    	// Create a vector of all subform Id's
    	Vector allSubformRecordIds = new Vector();
    	Collections.addAll(allSubformRecordIds,
    		subformOwnershipData.getAllSubformRecordIds());

    	// Create subform record set
    	return new WorkingCopySubFormData(parentForm,
    		subformOwnershipData,
    		createRecordLookup(allSubformRecordIds));
    }
	
	/**
	 * Get subform record for given record Id.
	 * 
	 * @param recordId int record Id.
	 * 
	 * @return FormDetailsDataObject subform record or null if not defined.
	 * 
	 * @throws DataAccessException 
	 */
	public FormDetailsDataObject getRecord(final int recordId)
		throws DataAccessException
	{
		// Checks the cache first, then the store. Returns null when the record is absent or access
		// fails. Failures are logged and repaired, not rethrown, and addRecord ignores the null.
		FormDetailsDataObject recordObject = null;
		
		Enumeration cachedRecordEnum = cachedRecords.elements();
		while(cachedRecordEnum.hasMoreElements() == true)
		{
			FormDetailsDataObject currentObject = (FormDetailsDataObject) cachedRecordEnum.nextElement();
			if(currentObject.getId() == recordId)
			{
				recordObject = currentObject;
				break;
			}
		}

		if(recordObject == null)
		{
	        try
	        {
	        	try
	        	{
		    		formDetailsDataAccess.open();
		        	if(formDetailsDataAccess.recordExists(recordId) == true)
		        	{
		        		recordObject = (FormDetailsDataObject) formDetailsDataAccess.retrieve(recordId);
		        	}
	        	}
	        	catch(DataAccess.DataAccessRuntimeException ex)
	        	{
	        		// Wrapped so the runtime failure takes the same log-and-repair path below.
	        		throw new DataAccessException(ex);
	        	}
	        	finally
	        	{
	        		formDetailsDataAccess.close();
	        	}
	        }
	        catch(DataAccessException ex)
	        {
	            Application.log(1000,
	                "Failed to access FormDetailsDataObject record: " + recordId, ex);
	
	            repairDataAccess();
	        }
		}
		
		// Add record to cache and return it.
		addRecord(recordObject);
		return recordObject;
	}
	
	/**
	 * Get the Ids of all known subform records whose parent form action Id matches
	 * the given one.
	 * 
	 * @param parentFormActionId int parent form action Id to match.
	 * 
	 * @return Vector of Integer subform record Ids.
	 */
	public Vector getRecordIdsForLegacyRecord(int parentFormActionId)
	{
		// Records are retrieved without an existence check. On failure the ids matched so far are
		// returned.
		Vector recordIds = new Vector();
		
		try
        {
			formDetailsDataAccess.open();
			try
			{
	            Enumeration recordEnum = allRecordIds.elements();
	            while(recordEnum.hasMoreElements())
	            {
	            	int recordId = ((Integer) recordEnum.nextElement()).intValue();
	            	FormDetailsDataObject recordObject = (FormDetailsDataObject) formDetailsDataAccess.retrieve(recordId);
	            	if(recordObject.getParentFormActionID() == parentFormActionId)
	            	{
	            		recordIds.addElement(new Integer(recordObject.getId()));
	            	}
	            }
			}
			finally
			{
				formDetailsDataAccess.close();
			}
        }
        catch(DataAccessException ex)
        {
            Application.log(900,
                "Failed to retrieve subform record Ids for form record: \"" +
                parentFormActionId + "\".",ex);

            repairDataAccess();
        }
        
		return recordIds;
	}

	/**
	 * Remove from permanent store passed records.
	 * 
	 * @param subformRecordIds Enumeration of Integer subform record Ids.
	 */
	public void purgeRecords(Enumeration subformRecordIds)
	{
		// An empty enumeration skips opening the store. Each id is purged from the store, the
		// cache and the id set. A failure stops the loop, leaving the remaining ids in place, and
		// is logged and repaired, not rethrown.
		if(subformRecordIds.hasMoreElements() == true)
		{
	        try
	        {
	    		formDetailsDataAccess.open();
	    		try
	    		{
		            while(subformRecordIds.hasMoreElements() == true)
		            {
		            	Integer subformRecordId = (Integer) subformRecordIds.nextElement();
		            	int subformRecordIdInt = subformRecordId.intValue();
		            	
		            	// Remove temporary FormDetails record
		            	if(formDetailsDataAccess.recordExists(subformRecordIdInt) == true)
		            	{
			            	formDetailsDataAccess.purge(subformRecordIdInt);
		            	}
		        		
		        		// Remove item from cache
		        		for(int i=0; i<cachedRecords.size(); i++)
		        		{
		        			FormDetailsDataObject cachedRecord = (FormDetailsDataObject) cachedRecords.elementAt(i);
		        			if(cachedRecord.getId() == subformRecordIdInt)
		        			{
		        				cachedRecords.removeElementAt(i);
		        				break;
		        			}
		        		}
		        		
		        		// Remove item from the set of record Ids
		        		allRecordIds.remove(subformRecordId);
		            }
	    		}
	    		finally
	    		{
	    			formDetailsDataAccess.close();
	    		}
	        }
	        catch(DataAccessException ex)
	        {
	            Application.log(1000,
	                         "Failed to purge subform records.",ex);
	
	            repairDataAccess();
	        }
		}
	}

	/**
	 * Remove given record from cache and record set.
	 * 
	 * @param formDetailsDataObject FormDetailsDataObject record to remove.
	 */
	public void removeRecord(FormDetailsDataObject formDetailsDataObject)
	{
        // Touches only the in-memory state. The stored record remains.
        if(formDetailsDataObject == null)
        {
            return;
        }
        
        // Update cache
        allRecordIds.remove(new Integer(formDetailsDataObject.getId()));
        cachedRecords.removeElement(formDetailsDataObject);
	}
	
	/**
	 * Remove from cache and record set record with passed Id.
	 * 
	 * @param subformRecordId int Id of subform record to remove.
	 */
	public void removeRecordById(int subformRecordId)
	{
        // Update cache
        allRecordIds.remove(new Integer(subformRecordId));
    	// Matches by id, so it removes a cached object even when it is a different instance from
    	// the caller's.
    	for(int i=0; i<cachedRecords.size(); i++)
    	{
			FormDetailsDataObject current = (FormDetailsDataObject) cachedRecords.elementAt(i);
			if(current.getId() == subformRecordId)
			{
				cachedRecords.removeElementAt(i);
				break;
			}
    	}
	}
}
