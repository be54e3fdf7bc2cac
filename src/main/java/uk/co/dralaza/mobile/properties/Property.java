package uk.co.dralaza.mobile.properties;

import uk.co.dralaza.mobile.dataaccess.PersistenceLookup;

/**
 * Defines a property (name/value pair) along with whether it is to be persisted 
 * to disk.
 * 
 * <p>Contains base functionality of the properties mechanism. Default string, int 
 * and boolean values can be found in the appropriate subclasses.</p>
 *
 */
public abstract class 
Property 
{
	private final String name;
	private final PropertySet owner;
	private final Object defaultValue;
	
	private final boolean isPersistent;
	
	private Object value;
	
	/**
	 * Constructor.
	 * 
	 * @param owningSet  PropertySet which owns the Property
	 * @param name  Name of the Property
	 * @param isPersistent  The Property is to be persisted to disk?
	 * @param defaultValue  Default/reset value
	 */
	public 
	Property 
	(
		final PropertySet owningSet, 
		final String name, 
		final boolean isPersistent, 
		final Object defaultValue
	)
	{
		// The owner is needed to mark the set dirty when values change.
		if (owningSet == null)
		{
			throw new IllegalArgumentException ("owningSet cannot be null!");
		}
		// The default must be non-null because its class is the type that setCurrentValue checks
		// every new value against.
		if (defaultValue == null)
		{
			throw new IllegalArgumentException ("defaultValue cannot be null!");
		}
		
		this.owner = owningSet;		
		this.name = name;		
		this.isPersistent = isPersistent;
		this.defaultValue = defaultValue;
		
		// The current value starts as the default reference itself, with no copy.
		value = defaultValue;
	}

	/**
	 * Default property value.
	 * 
	 * 
	 * @return  Default property value
	 */
	Object 
	getDefaultValue()
	{
		return defaultValue;
	}
	
	/**
	 * Current property value.
	 * 
	 * @return  Property value
	 */
	Object 
	getCurrentValue()
	{
		return value;
	}

	/**
	 * Read Property from PersistenceLookup.
	 * 
	 * @param persistenceLookup  PersistenceLookup to initialise from
	 */
	protected abstract void readValue (PersistenceLookup persistenceLookup);
	
	/**
     * Set newValue as the current value.
     *
     * @param newValue New value for the underlying stored property.
     */
	void 
	setCurrentValue (final Object newValue)
	{
		// This is an exact class match, not instanceof, so subclass instances are rejected. A null
		// newValue throws NullPointerException here.
		if (defaultValue.getClass() != newValue.getClass())
		{
			throw new IllegalStateException 
			(
				"Value type '" + newValue.getClass() 
				+ "' does not match default value type '" 
				+ defaultValue.getClass() + "'!"
			);
		}
		
		// This is a reference comparison. Equal but distinct objects count as a change; passing
		// the same reference again does not mark the set dirty.
		if (value != newValue)
		{
			value = newValue;
			
			// Only persistent properties flag the owner, so changes to non-persistent ones never
			// make save write anything.
			if (isPersistent)
			{
				owner.markDirty();
			}
		}
	}

	/**
     * Write Property to PersistenceLookup.
     * 
     *   @param persistenceLookup  PersistenceLookup to write to
     */
	protected abstract void 
	writeValue (PersistenceLookup persistenceLookup);
	
	/**
     * Get Name of the Property.
     * 
     * @return  Name of the Property
     */
	public String 
	getName()
	{
		return name;
	}
	
	/**
	 * Get the PropertySet which owns this Property.
	 * 
	 *  @return  Owning PropertySet
	 */
	public PropertySet 
	getOwner()
	{
		return owner;
	}
	
	/**
	 * Is this Property persisted to disk?
	 * 
	 * @return  Is the Property persisted to disk?
	 */
	public boolean 
	isPersistent()
	{
		return isPersistent;
	}
	
	/**
	 * Reset the Property to its default value.
	 */
	public void 
	resetValue()
	{		
		// The default is passed by reference; LookupProperty overrides this so that it gets a copy
		// instead.
		setCurrentValue (getDefaultValue());
	}	
}
