package uk.co.dralaza.mobile.properties;

import uk.co.dralaza.mobile.dataaccess.PersistenceLookup;

/**
 * Property for text values.
 * 
 */



public final class 
StringProperty 
extends Property
{	
	
	
	/**
	 * The default must be a non-null String. Later values must be exactly String instances, or
	 * setCurrentValue throws.
	 */
	public 
	StringProperty (
		final PropertySet owningSet, 
		final String name, 
		final boolean isPersistent, 
		final String defaultValue
	)
	{
		super (owningSet, name, isPersistent, defaultValue);
	}
	
        /**
         * Read value from PersistenceLookup
         *
         * @param persistenceLookup  PersistenceLookup to read from
         */
	@Override
	protected void 
	readValue 
	( final PersistenceLookup persistenceLookup 
	)
	{
		// A distinct String object counts as a change even with the same text, so a persistent
		// owner is marked dirty.
		setCurrentValue (persistenceLookup.getString (getName(), (String)getDefaultValue()));		
	}
	
        /**
         * Write value to PersistenceLookup
         *
         * @param persistenceLookup  PersistenceLookup to write to
         */
	@Override
	protected void 
	writeValue (final PersistenceLookup persistenceLookup)
	{
		persistenceLookup.putString (getName(), getValue());
	}
	
	/**
	 * Get the value of the Property.
	 * 
	 * @return  Property value
	 */
	public String 
	getValue()
	{
		return (String)getCurrentValue();
	}
	
	/**
	 * Set the value of the Property.
	 * 
	 * @param newValue  New value to set
	 */
	public void 
	setValue (final String newValue)
	{		
		// A null newValue makes setCurrentValue throw NullPointerException.
		setCurrentValue (newValue);
	}
}
