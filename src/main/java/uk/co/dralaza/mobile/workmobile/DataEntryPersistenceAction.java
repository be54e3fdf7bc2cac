package uk.co.dralaza.mobile.workmobile;

import java.util.Enumeration;

import uk.co.dralaza.mobile.collections.HashSet;
import uk.co.dralaza.mobile.collections.Vector;
import uk.co.dralaza.mobile.ui.DisplayManager;

/**
 * An ordered list of save and delete steps built up front. recordActions() returns them in queue
 * order, which keeps, for example, the base save ahead of the autosave delete.
 */
public class DataEntryPersistenceAction 
{
	//////////////////////////////////////////////////
	// Type
	
	public static class RecordActionSet
	{
		//////////////////////////////////////////////
		// Constants
		
		public static final int ACTION_TYPE_DELETE = 1;
		
		public static final int ACTION_TYPE_SAVE = 0;
		
		//////////////////////////////////////////////
		// Members
		
		private final int actionType;
		
		/**
		 * A HashSet, so a record added twice to one set is kept once, and order inside a set is
		 * not kept.
		 */
		private final HashSet records = new HashSet();
		
		//////////////////////////////////////////////
		// Constructors
		
		private RecordActionSet(int actionType, Enumeration records)
		{
			this.actionType = actionType;
			this.records.addAll(records);
		}
		
		private RecordActionSet(int actionType, UserFormRecord singletonRecord)
		{
			this.actionType = actionType;
			this.records.add(singletonRecord);
		}
		
		//////////////////////////////////////////////
		// Interface methods
		
		public int getActionType()
		{
			return this.actionType;
		}
		
		public Enumeration records()
		{
			return this.records.elements();
		}
	}
	
	//////////////////////////////////////////////////
	// Members
	
	private final Vector recordActions = new Vector();
		
	//////////////////////////////////////////////////
	// Constructors
	
	private DataEntryPersistenceAction()
	{
		
	}
	
	//////////////////////////////////////////////////
	// Static methods - describe atomic actions
	
	public static DataEntryPersistenceAction createForJobRejection(DataEntryRecordSet rootRecord, WorkingCopySubFormData subFormRecords)
	{
		DataEntryPersistenceAction result = new DataEntryPersistenceAction();
		
		// --- TOP-LEVEL ---
		
		//1) save base record
		result.queueSave(rootRecord.getBase());
		
		//2) delete root autosave record
		result.queueDelete(rootRecord.getAutosave());
		
		result.queueOverrideAutosave(rootRecord);
		
		return result;
	}
			
	public static DataEntryPersistenceAction createForSubformDelete(Enumeration deletedRecords, WorkingCopySubFormData.ComponentData componentData, DataEntryRecordSet rootRecords, DataEntryRecordSet subFormRecords)
	{
		DataEntryPersistenceAction result = new DataEntryPersistenceAction();
	
		// --- SUB-LEVEL ---
		
		//1) delete selected records
		
		while(deletedRecords.hasMoreElements())
		{
			Integer idx = (Integer)deletedRecords.nextElement();
			
			// One separate delete step for each selected index.
			result.queueDelete(componentData.getRecordByIndex(idx));
		}
		
		// --- TOP-LEVEL ---
				
		//2) delete the overridden autosave record of the top-level record
		result.queueOverrideAutosave(subFormRecords);
			
		return result;
	}
	
	public static DataEntryPersistenceAction createForSubformDiscard(DataEntryRecordSet rootRecords, DataEntryRecordSet subFormRecords)
	{
		// An autosave with id 0 and no base record id was never stored, so the base record is
		// deleted instead.
		DataEntryPersistenceAction result = new DataEntryPersistenceAction();
		
		// --- TOP-LEVEL ---
		
		//1) delete top-level autosave record (or base record if the autosave was never stored)
		result.queueDelete((rootRecords.getAutosave().getId() == 0L && rootRecords.getAutosave().getAutosaveBaseRecordId() == 0)
							? rootRecords.getBase() : rootRecords.getAutosave());
		
		//2) delete the overridden autosave record, if any
		result.queueOverrideAutosave(rootRecords);
		
		// --- SUB-LEVEL ---
		
		//3) save sub-level autosave record
		result.queueSave(subFormRecords.getAutosave());
				
		result.queueOverrideAutosave(subFormRecords);
		
		// Takes effect when the action is built, not when its steps run.
		DisplayManager.setUseBackTransition(true);
		
		return result;
	}
	
	public static DataEntryPersistenceAction createForSubformSave(DataEntryRecordSet rootRecord, DataEntryRecordSet subFormRecords, boolean isResaveIntent)
	{
		DataEntryPersistenceAction result = new DataEntryPersistenceAction();
		
		// --- TOP-LEVEL
		//1) save top-level base record 
		
		if(isResaveIntent)
		{
			//resave top-level autosave record
			result.queueSave(rootRecord.getAutosave());
		}
		else
		{
			// Without resave intent the base is saved and the autosave then deleted; with it, only
			// the autosave is re-saved and the base is left alone.
			result.queueSave(rootRecord.getBase());
			
			//2) top-level - delete autosave record
			result.queueDelete(rootRecord.getAutosave());
		}

		//3) top-level - delete the overridden autosave record, if any
		result.queueOverrideAutosave(rootRecord);
		
		// --- SUB-LEVEL
				
		//4) save sub-records
		result.queueSave(subFormRecords.getAutosave());
		
		//5) sub-level - delete the overridden autosave record, if any
		result.queueOverrideAutosave(subFormRecords);
		
		return result;
	}
	
	public static DataEntryPersistenceAction createForTopLevelDiscard(DataEntryRecordSet rootRecords, WorkingCopySubFormData subFormRecords)
	{
		DataEntryPersistenceAction result = new DataEntryPersistenceAction();
		
		// --- TOP-LEVEL ---
		
		//1) delete top-level autosave record
		result.queueDelete(rootRecords.getAutosave());
		
		//2) delete all sub-form records
		result.queueDeletes(subFormRecords.allSubFormRecords());

		result.queueOverrideAutosave(rootRecords);
		
		
		//3) use a back transition
		DisplayManager.setUseBackTransition(true);
		return result;
	}
	
	public static DataEntryPersistenceAction createForTopLevelSave(DataEntryRecordSet rootRecord, boolean isResaveIntent)
	{
		DataEntryPersistenceAction result = new DataEntryPersistenceAction();
		
		// --- TOP-LEVEL ---
		if(isResaveIntent)
		{
			//resave top-level autosave record
			result.queueSave(rootRecord.getAutosave());
		}
		else
		{
			//1) save top-level base record
			result.queueSave(rootRecord.getBase());

			//2) delete top-level autosave record
			result.queueDelete(rootRecord.getAutosave());
		}

		//3) delete the overridden top-level autosave record, if any
		result.queueOverrideAutosave(rootRecord);
		return result;
	}
	
	//////////////////////////////////////////////////
	// Implementation detail
	
	private void queueDelete(UserFormRecord record)
	{
		this.recordActions.addElement(new RecordActionSet(RecordActionSet.ACTION_TYPE_DELETE, record));
	}
		
	private void queueDeletes(Enumeration _records)
	{
		// All the records go into a single delete step.
		this.recordActions.addElement(new RecordActionSet(RecordActionSet.ACTION_TYPE_DELETE, _records));
	}

	private void queueOverrideAutosave(DataEntryRecordSet record)
	{
		// Clears the override on the record set at queue time, so a second call queues nothing
		// more.
		if(record.getOverriddenAutosave() != null)
		{			
			queueDelete(record.getOverriddenAutosave());
			record.clearOverriddenAutosave();
		}
	}
	
	private void queueSave(UserFormRecord record)
	{
		this.recordActions.addElement(new RecordActionSet(RecordActionSet.ACTION_TYPE_SAVE, record));
	}
	
	//////////////////////////////////////////////////
	// Interface methods
	
	public Enumeration recordActions()
	{
		return this.recordActions.elements();
	}
	
	public Vector recordActionsAsVector()
	{
		// Returns the internal Vector itself, so changing it changes this action's steps.
		return this.recordActions;
	}
}
