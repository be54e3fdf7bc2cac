package uk.co.dralaza.mobile.properties;

import java.util.Enumeration;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.application.ApplicationException;
import uk.co.dralaza.mobile.collections.Hashtable;
import uk.co.dralaza.mobile.dataaccess.DataAccessException;

/**
 * A PropertySet is a collection of properties.
 * 
 * A PropertySet may, or may not, persist itself to disk.
 * 
 *
 */
public abstract class 
PropertySet 
{
	private final String name;
	/**
	 * Keys are property names, and addProperty keeps them unique.
	 */
	private final Hashtable propertyLookup = new Hashtable();
	private final PropertySetDataAccess dataAccess;
	
	/**
	 * A value of 0 means the stored record's id is not known yet, so loadStoredValues searches by
	 * name.
	 */
	private int dataObjectId = 0;
	private boolean dirty;
		
	/**
	 * Constructor.
	 * 
	 * @param name  Name of the PropertySet
	 * @param dataAccess  DataAccess used to load and save the PropertySet
	 */
	public 
	PropertySet 
	( 
		final String name, 
		final PropertySetDataAccess dataAccess
	)
	{
		this.name = name;
		this.dataAccess = dataAccess;
	}
		
	/**
	 * Add a Property to this PropertySet.
	 * 
	 * @param property  Property to add
	 */
	protected void 
	addProperty (final Property property)
	{
		// A duplicate name throws rather than replacing the existing property.
		if (propertyLookup.containsKey (property.getName()))
		{
			throw new IllegalStateException ("PropertySet already contains a property: " + property.getName());
		}
		else
		{
			propertyLookup.put (property.getName(), property);
		}
	}
	
	/**
	 * Mark the PropertySet as having dirty (unsaved) data.
	 */
	void 
	markDirty()
	{
		dirty = true;
	}
	
	/**
	 * Return the Properties as an Enumeration.
	 * 
	 * @return  Property Enumeration
	 */
	public Enumeration 
	elements()
	{
		return propertyLookup.elements();
	}
	
	/**
	 * Get a Property by name.
	 * 
	 * @param name   Name of the property
	 * 
	 * @return  The requested property
	 */
	public Property 
	get (final String name)
	{
		return (Property)(propertyLookup.get(name));
	}
	
	/**
	 * Get the name of the PropertySet.
	 * 
	 * @return  Name of the PropertySet  
	 */
	public String 
	getName()
	{
		return name;
	}
		
	/**
	 * Load the persisted property values. All the properties in this PropertySet will 
	 * end up taking these persisted values.
	 */
	public void 
	loadStoredValues()
	{			
		// Reset everything to default values.
		revertToDefaultValues();	
		
		// Values were reset to defaults first, so properties absent from storage, or a set with no
		// stored record, end up at their defaults.
		try
		{
			this.dataAccess.open();
		
			try
			{
				PropertySetDataObject propDo = null;
				
				// After the first lookup by name, the record id is cached and later loads fetch by
				// id directly.
				if (this.dataObjectId == 0)
				{
					// Get an enumeration of the retrieved list of forms
					// and find the one that matches by name
					final Enumeration
						list = this.dataAccess.retrieve();
					
					while (list.hasMoreElements())
					{
						final PropertySetDataObject candidate
							= (PropertySetDataObject)list.nextElement();
						
						// The first record with a matching name wins. If none matches, propDo
						// stays null and every value stays at its default.
						if (this.name.equals (candidate.getName()))
						{
							propDo = candidate;
							this.dataObjectId = propDo.getId();
							
							break;
						}
					}
				}
				else
				{
					propDo = (PropertySetDataObject)this.dataAccess.retrieve (this.dataObjectId);
				}
				
				if (propDo != null)
				{
					propDo.initPropertySet (this);
				}
			}
			finally
			{
				// Close runs even when retrieval throws, and it runs before the catch logs the
				// error and repairs.
				dataAccess.close();
			}
		}
		catch (final DataAccessException e)
		{
			Application.log (900, "Failed to load.", e);
			
			// Potential problem - attempt to repair data access.
			dataAccess.repair();
			// On failure dirty is left as set by the reset, and the caller gets a localized retry
			// message.
			throw new ApplicationException (
					Application.getText ("APP_ERROR_DATA_TRY_AGAIN"),
				e
			);
		}
		
		// Reading values marks the set dirty through setCurrentValue; clearing it here stops a
		// plain load from causing a save.
		dirty = false;
	}

	/**
	 * Revert all Property values in the PropertySet back to the corresponding default value.
	 * Not saved.
	 */
	public void 
	revertToDefaultValues()
	{
		Property prop;
		final Enumeration propertyList = propertyLookup.elements();
		
		while (propertyList.hasMoreElements())
		{
			prop = (Property)(propertyList.nextElement());
			prop.resetValue();
		}
	}	

	/**
	 * Save the Property values to disk. Only persistent Properties are saved. Note that 
	 * the whole PropertySet is saved.
	 */
	public void 
	save()
	{
		// Nothing is written unless a persistent property changed since the last load or save.
		if (!dirty)
		{
			return;
		}
		
		try
		{
			this.dataAccess.open();
			
			try
			{
				// The whole set is snapshotted into a single record.
				final PropertySetDataObject propDo = new PropertySetDataObject (this);
				dataAccess.save (propDo);
				
				// The id is kept so the next load fetches this record directly. Dirty is cleared
				// only after a successful save, so a failure leaves changes pending.
				this.dataObjectId = propDo.getId();
				dirty = false;
			}
			finally
			{
				dataAccess.close();
			}
		}
		catch (final DataAccessException e)
		{
			Application.log (900, "Failed to save.", e);
			
			// Potential problem - attempt to repair data access.
			dataAccess.repair();
			throw new ApplicationException (
					Application.getText ("APP_ERROR_DATA_TRY_AGAIN"),
				e
			);
		}
	}

	
	/**
	 * Number of properties in the set.
	 * 
	 * @return Number of properties
	 */
	public int 
	size()
	{
		return propertyLookup.size();
	}
	
}
