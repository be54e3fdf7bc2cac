package uk.co.dralaza.mobile.properties;

import uk.co.dralaza.mobile.dataaccess.PersistenceLookup;

/**
 * Property is a persistence lookup.
 * 
 */

public final class 
LookupProperty 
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
	LookupProperty
	(
		final PropertySet owningSet, 
		final String name, 
		final boolean isPersistent, 
		final PersistenceLookup defaultValue
	)
	{
		// Until resetValue runs, the current value is the default object itself, not a copy.
		super (owningSet, name, isPersistent, defaultValue);
	}
	
	/**
	 * Read the value of the Property.
	 */
	@Override
	protected void 
	readValue 
	( final PersistenceLookup persistenceLookup 
	)
	{
		// The stored lookup is used if present, otherwise the default lookup.
		setCurrentValue (
			persistenceLookup.getPersistenceLookup (
				getName(), 
				PersistenceLookup.createFromByteArray (
					((PersistenceLookup)getDefaultValue()).toByteArray())
			)
		);		
	}
	
      /**
         * writes lookup to persistence.  
         * @param persistenceLookup - persistence lookup to add data
         */
	@Override
	protected void 
	writeValue (final PersistenceLookup persistenceLookup)
	{
		// Calling getLookup here marks the owner dirty during a save; save clears the flag only
		// after the record is stored, so the set ends up clean.
		persistenceLookup.putPersistenceLookup (getName(), getLookup());
	}
		
	/**
	 * Get the value of the Property.
	 * 
	 * @return  Value of the property
	 */
	public PersistenceLookup 
	getLookup()
	{
		// Always mark for persisting, as the underlying lookup could have changed.
		if (isPersistent())
		{			
			// Callers can change the returned lookup without going through setCurrentValue, so the
			// set is marked dirty on every read, even when nothing is changed.
			getOwner().markDirty();
		}
		
		return (PersistenceLookup)getCurrentValue();
	}
	
	/**
	 * Reset current value to default value.
	 * 
	 * <p>We need to ensure that the new current value is in fact a copy of the default
	 * value, and not a reference to it. If we didn't do this, then repeated alterations
	 * to the current value would corrupt the original default value.</p>
	 */
	@Override
	public void 
	resetValue()
	{		
		// Create copy of default value.
		setCurrentValue (
			PersistenceLookup.createFromByteArray (
				((PersistenceLookup)getDefaultValue()).toByteArray())
		);
	}
}
