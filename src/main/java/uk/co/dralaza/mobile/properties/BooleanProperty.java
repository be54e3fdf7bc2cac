package uk.co.dralaza.mobile.properties;

import uk.co.dralaza.mobile.dataaccess.PersistenceLookup;

/**
 * Property for boolean values.
 * 
 */

public final class 
BooleanProperty 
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
	BooleanProperty
	(
		final PropertySet owningSet, 
		final String name, 
		final boolean isPersistent, 
		final boolean defaultValue
	)
	{
		// The default is boxed as Boolean; setCurrentValue later rejects any value whose class is
		// not exactly Boolean.
		super (owningSet, name, isPersistent, new Boolean (defaultValue));
	}
	
	/**
	 * Read boolean value from PersistenceLookup
	 */
	@Override
	protected void 
	readValue 
	( final PersistenceLookup persistenceLookup 
	)
	{
		// A missing key yields the default. Each read makes a new Boolean, which is always a new
		// reference, so a persistent owner is marked dirty even when the stored value is
		// unchanged.
		setCurrentValue (
			new Boolean 
			(
				persistenceLookup.getBoolean 
				(
					getName(), 
					((Boolean)getDefaultValue()).booleanValue()
				)
			)
		);		
	}
	
	/**
	 * write boolean value to PersistenceLookup
	 */
	@Override
	protected void 
	writeValue (final PersistenceLookup persistenceLookup)
	{
		persistenceLookup.putBoolean (getName(), getValue());
	}
		
	/**
	 * Get the value of the Property.
	 * 
	 * @return  Value of the property
	 */
	public boolean 
	getValue()
	{
		return ((Boolean)getCurrentValue()).booleanValue();
	}
	
	/**
	 * Set the value of the Property.
	 * 
	 * @param newValue  New value to set
	 */
	public void 
	setValue (final boolean newValue)
	{		
		// Setting the same value again still marks a persistent owner dirty, because a new Boolean
		// is created each time.
		setCurrentValue (new Boolean (newValue));
	}
}
