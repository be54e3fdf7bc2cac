/*
 * Adapts a PersistenceLookup to the ComponentDefinition interface, so a component's design
 * settings are read straight from persisted key/value data. Each getter forwards its key to the
 * lookup unchanged, and the array getters add an empty array as the fallback value.
 */
package uk.co.dralaza.mobile.components;

import java.util.Enumeration;

import uk.co.dralaza.mobile.dataaccess.PersistenceLookup;

public class PersistableComponentDefinition implements ComponentDefinition
{
	private final PersistenceLookup lookup;

	/**
	 * Creates a persistable component design definition against a specified
	 * persistence lookup.
	 * 
	 * @param lookup
	 *            the persistence lookup
	 */
	public PersistableComponentDefinition(PersistenceLookup lookup)
	{
		this.lookup = lookup;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean getBoolean(String key)
	{
		return lookup.getBoolean(key);
	}

	/**
	 * {@inheritDoc}
	 */
	public int getInt(String key)
	{
		return lookup.getInt(key);
	}

	/**
	 * {@inheritDoc}
	 */
	public int[] getIntArray(String key)
	{
		// An empty array is passed as the lookup's default for this key instead of null.
		return this.lookup.getIntArray(key, new int[0]);
	}

	/**
	 * {@inheritDoc}
	 */
	public PersistenceLookup getPersistenceLookup()
	{
		return this.lookup;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getString(String key)
	{
		return lookup.getString(key);
	}

	/**
	 * {@inheritDoc}
	 */
	public String[] getStringArray(String key)
	{
		return this.lookup.getStringArray(key, new String[0]);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isValueDefined(String key)
	{
		// A value counts as defined when its key is present in the lookup, whatever is stored
		// under it.
		return lookup.containsKey(key);
	}

	/**
	 * {@inheritDoc}
	 */
	public Enumeration keys()
	{
		return lookup.keys();
	}
}
