package uk.co.dralaza.mobile.workmobile;

import uk.co.dralaza.mobile.dataaccess.DataAccess;

/**
 * This object deals with FormDetails records of the sent folder. It is a singleton.
 *
 */
public class SentFormDetailsDataAccess extends FormDetailsDataAccess
{
	// Singleton object
	static SentFormDetailsDataAccess instance2;
	
	protected SentFormDetailsDataAccess()
	{
		super();
	}
	
	/**
	 * Get _the_ object instance.
	 * 
	 * @return The data access used to access sent form records.
	 */
	public static DataAccess get()
	{
		// Created on the first call and reused afterwards. This static get() hides, not overrides,
		// any superclass get(), so the class named in the call decides the instance.
		if(instance2 == null)
		{
			instance2 = new SentFormDetailsDataAccess();
		}
		
		return instance2;
	}
	
	/**
	 * Provide the name used by this type of DataAccess when displaying messages to the user.
	 * 
	 * @return The type name.
	 */
	@Override
	public String getTypeName()
	{
		// Shown in user messages, and tells sent-folder records apart from ordinary form details.
		return "SentFormDetails";
	}
	
}
