package uk.co.dralaza.mobile.properties;

import uk.co.dralaza.mobile.dataaccess.PersistenceLookup;

/**
 * Property for integer values.
 * 
 */

public final class 
IntProperty 
extends Property
{	
	/**
	 * Constructor.
	 * 
	 * @param owningSet  PropertySet which owns the Property
	 * @param name  Name of the Property
	 * @param isPersistent  Is the Property to be persisted to disk? If true, then the 
	 *  PropertySet for this Property should be loaded/saved as appropriate.
	 * @param defaultValue  Default/reset value
	 */
	public 
	IntProperty
	(
		final PropertySet owningSet, 
		final String name, 
		final boolean isPersistent, 
		final int defaultValue
	)
	{
		// The default is boxed as Integer; every later value must also be exactly an Integer or
		// setCurrentValue throws.
		super (owningSet, name, isPersistent, new Integer (defaultValue));
	}
	
        /**
         * read value from PersistenceLookup
         *
         * @param persistenceLookup  PersistenceLookup to read from
         */
	@Override
	protected void 
	readValue 
	( final PersistenceLookup persistenceLookup 
	)
	{
		// A missing key falls back to the default. The new Integer is always a different
		// reference, so a persistent owner is marked dirty on every read; loadStoredValues clears
		// the flag afterwards.
		setCurrentValue (
			new Integer 
			(
				persistenceLookup.getInt 
				(
					getName(), 
					((Integer)getDefaultValue()).intValue()
				)
			)
		);		
	}
	
        /**
         * write value to PersistenceLookup
         *
         * @param persistenceLookup  PersistenceLookup to write to
         */
	@Override
	protected void 
	writeValue (final PersistenceLookup persistenceLookup)
	{
		persistenceLookup.putInt (getName(), getValue());
	}
	
	/**
	 * Get the value of the Property.
	 * 
	 * @return  Value of the property
	 */
	public int getValue()
	{
		return ((Integer)getCurrentValue()).intValue();
	}
	
	/**
	 * Set the value of the Property.
	 * 
	 * @param newValue  New value to set
	 */
	public void 
	setValue (final int newValue)
	{		
		// Setting an unchanged number still marks a persistent owner dirty, since the comparison
		// in setCurrentValue is by reference.
		setCurrentValue (new Integer (newValue));
	}
}
