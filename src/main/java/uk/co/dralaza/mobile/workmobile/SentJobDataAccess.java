package uk.co.dralaza.mobile.workmobile;

import uk.co.dralaza.mobile.dataaccess.DataAccess;

/**
 * This object deals with Job records for the SENT folder. It is a singleton.
 * 
 */
public class SentJobDataAccess extends JobDataAccess
{
	// Singleton object
	static SentJobDataAccess instance3;
	
	protected SentJobDataAccess()
	{
		super();
	}
	
	/**
	 * Get _the_ object instance.
	 * 
	 * @return The data access used to access job records.
	 */
	public static DataAccess get()
	{
		// Created on the first call and reused afterwards. The class named in the call decides
		// which static get() runs.
		if(instance3 == null)
		{
			instance3 = new SentJobDataAccess();
		}
		
		return instance3;
	}
	
	/**
	 * Provide the name used by this type of DataAccess when displaying messages to the user.
	 * 
	 * @return The type name.
	 */
	@Override
	public String getTypeName()
	{
		// Shown in user messages to tell sent-folder job records apart.
		return "SentJob";
	}
}
