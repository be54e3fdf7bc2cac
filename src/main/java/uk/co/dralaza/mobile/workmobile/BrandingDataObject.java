/*
 * Persists the branding settings as a single record holding an id and a PersistenceLookup
 * serialised to a byte array. initFromLookup copies a BrandingSettingsLookup in, turning Integer
 * keys into decimal strings (3 becomes "3"), and initLookup reverses this into a target lookup.
 * toHash and initializeFrom convert the record to and from the hashtable form used by the data
 * access layer.
 */
package uk.co.dralaza.mobile.workmobile;

import java.util.Enumeration;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.collections.Hashtable;
import uk.co.dralaza.mobile.dataaccess.DataObject;
import uk.co.dralaza.mobile.dataaccess.PersistenceLookup;

public final class BrandingDataObject extends DataObject 
{
	//////////////////////////////////////////////////////////
	// Constants
	
	private static final java.lang.String KEY_ID = "Id";
	
	private static final java.lang.String KEY_DEFINITION_LOOKUP = "DefinitionLookup";
	
	//////////////////////////////////////////////////////////
	// Members
	
	private int id = 0;
	
	private PersistenceLookup definitionLookup;

	//////////////////////////////////////////////////////////
	// Class methods
	
	protected static Hashtable getDefinitions()
	{
		Hashtable ht = new Hashtable();
		
		// These template values define each field's type: an Integer id and a byte array for the
		// lookup.
		ht.put(KEY_ID, new Integer(0));
		
		ht.put(KEY_DEFINITION_LOOKUP, new byte[0]);
		
		return ht;
	}
	
	//////////////////////////////////////////////////////////
	// Overrides

	@Override
	protected void setId(int id) 
	{
		this.id = id;
	}
	
	@Override
	protected void setSys_Archived(boolean blnArchived)
	{
		// Branding records cannot be archived; getSys_Archived matches this by always returning
		// false.
		throw new IllegalStateException("cannot delete Form record");
	}

	public int getId() 
	{
		return id;
	}
	
	public boolean getSys_Archived()
	{
		return false;
	}
	
	//////////////////////////////////////////////////////////
	// Interface methods
	
	public void initFromLookup(BrandingManager.BrandingSettingsLookup lookup)
	{
		definitionLookup = new PersistenceLookup(lookup.size());
		
		Enumeration keys = lookup.keys();
		
		while(keys.hasMoreElements())
		{
			Integer key = (Integer)keys.nextElement();
			
			definitionLookup.putString(key.toString(), lookup.get(key));
		}
		
		makeDirty();
	}
	
	public void initLookup(BrandingManager.BrandingSettingsLookup target)
	{
		// The target is emptied first, so a record with no lookup yields an empty target.
		target.clear();
		
		if(definitionLookup != null)
		{		
    		Enumeration keys = definitionLookup.keys();
    		
    		while(keys.hasMoreElements())
    		{
    			String key = (String)keys.nextElement();
    			
    			String value = definitionLookup.getString(key);
    			
    			try
    			{
    				Integer intKey = new Integer(Integer.parseInt(key));
    				
    				target.put(intKey, value);
    			}
    			catch(NumberFormatException ne)
    			{
    				// A key that is not a decimal integer is logged and skipped, and the remaining
    				// keys still load.
    				Application.log(900, "Stored branding settings key couldn't be parsed to an int: \"" + key + "\"", ne);
    			}
    		}
		}
	}
	
	//////////////////////////////////////////////////////////
	// DataObject overrides

	public void initializeFrom(Hashtable hash) 
	{
		Enumeration iterator = hash.keys();
		
		while(iterator.hasMoreElements())
		{
			Object key = iterator.nextElement();
			Object value = hash.get(key);
			
			// The id must be an Integer. The lookup must be a byte array, except on iOS, where it
			// is cast unchecked and any failure is ignored, leaving the lookup as it was.
			if(value instanceof java.lang.Integer && key.equals(KEY_ID))
			{
				id = ((Integer)value).intValue();
			}
			else if(WorkMobile.isCn1IOS == false && value instanceof byte[] && key.equals(KEY_DEFINITION_LOOKUP))
			{
				definitionLookup = PersistenceLookup.createFromByteArray((byte[])value);
			}
			else if(WorkMobile.isCn1IOS == true && key.equals(KEY_DEFINITION_LOOKUP))
			{
				try
				{
					definitionLookup = PersistenceLookup.createFromByteArray((byte[])value);
				}
				catch(Exception e)
				{
					//ignore
				}
			}
		}
	}

	public boolean matches(int key, int col) 
	{
		return false;
	}

	public Hashtable toHash()
	{
        Hashtable hash = new Hashtable();
		
		hash.put(KEY_ID, new Integer(id));
		
		// Requires definitionLookup to be set, either by initFromLookup or by a successful
		// initializeFrom.
		hash.put(KEY_DEFINITION_LOOKUP, definitionLookup.toByteArray());
		
		return hash;
	}
}
