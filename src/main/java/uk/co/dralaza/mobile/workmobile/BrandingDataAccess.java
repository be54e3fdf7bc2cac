/*
 * Lazily created single data access for the stored branding record, typed as Branding. New records
 * take their field defaults from BrandingDataObject.getDefinitions, and stored hashtables are
 * rebuilt into BrandingDataObject instances. Saving any other object type throws
 * ClassCastException.
 */
package uk.co.dralaza.mobile.workmobile;

import uk.co.dralaza.mobile.collections.Hashtable;
import uk.co.dralaza.mobile.dataaccess.DataObject;
import uk.co.dralaza.mobile.dataaccess.impl.DataAccess;

public final class BrandingDataAccess extends DataAccess 
{
	////////////////////////////////////////////////////////////
	// Class static members
	
	private static BrandingDataAccess da;
	
	////////////////////////////////////////////////////////////
	// Constructor
	
	private BrandingDataAccess()
	{
		
	}
	
	public static uk.co.dralaza.mobile.dataaccess.DataAccess get()
	{
		// Created on the first call and reused afterwards, so every caller shares one instance.
		if(da == null)
		{
			da = new BrandingDataAccess();
		}
		
		return da;
	}
	
	////////////////////////////////////////////////////////////
	// Overrides

	@Override
	protected Hashtable createHashtable() 
	{
		return BrandingDataObject.getDefinitions();
	}
	
	@Override
	public String getTypeName()
	{
		return "Branding";
	}
	
	@Override
	protected boolean isOpen2()
	{
		return false;
	}
	
	@Override
	protected void beforeSave(DataObject pendingObject)
	{
		if(pendingObject instanceof BrandingDataObject == false)
		{
			throw new ClassCastException("Have " + (pendingObject == null ? "null" : pendingObject.getClass().getName()) + ", expect " + BrandingDataObject.class.getName());
		}
	}
	
	@Override
	protected DataObject fromHash(Hashtable hash)
	{
		BrandingDataObject ddo = new BrandingDataObject();
		// Field values are copied by initializeFrom, which ignores unknown keys.
		ddo.initializeFrom(hash);
		return ddo;
	}
}
