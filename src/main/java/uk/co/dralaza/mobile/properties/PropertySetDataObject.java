package uk.co.dralaza.mobile.properties;

import java.util.Enumeration;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.collections.Hashtable;
import uk.co.dralaza.mobile.dataaccess.DataObject;
import uk.co.dralaza.mobile.dataaccess.PersistenceLookup;
import uk.co.dralaza.mobile.workmobile.WorkMobile;

/**
 * Stores the values of a PropertySet. This class does 
 * not store property metadata or default values. For that, a reference to the actual
 * PropertySet is required.
 * 
 */
public final class 
PropertySetDataObject 
extends DataObject
{
	/**
	 * These keys name the fields in the stored hash; renaming them stops existing records from
	 * being read into those fields.
	 */
	private static final String KEY_VERSION = "Version";
	private static final String KEY_ID = "Id";
	private static final String KEY_NAME = "Name";
	private static final String KEY_VALUES = "PropertyValueLookup";
	
	/**
	 * Written into every record; initializeFrom never reads it back.
	 */
	private static final Integer VERSION = new Integer (1);
	
	/**
	 * Stays 0 until the store assigns an id through setId or a loaded hash supplies one.
	 */
	private int id = 0;
	
	private String name;
	
	private PersistenceLookup propertyValueLookup;
		
	/**
	 * Constructor for datastore.
	 */
	public 
	PropertySetDataObject()
	{
		
	}
	
	/**
	 * Constructor.
	 * 
	 * @param ps  PropertySet to base the PropertySetDataObject on
	 */
	public 
	PropertySetDataObject (final PropertySet ps)
	{
		name = ps.getName();
		
		// Sized to the number of properties in the set.
		propertyValueLookup = new PersistenceLookup (ps.size());
		
		final Enumeration 
			propertyList = ps.elements();
		// Every property in the set writes itself under its own name.
		while (propertyList.hasMoreElements())
		{			
			((Property)(propertyList.nextElement())).writeValue (propertyValueLookup);
		}		
	}
	
	/**
	 * Get the default properties.
	 * 
	 * @return Default property hash table.
	 */
	protected static Hashtable 
	getDefinitions()
	{
		// Each stored field gets a default: version and id 0, an empty name and an empty byte
		// array for the values.
		final Hashtable definitions = new Hashtable();
		final Integer default_version = new Integer( 0 );
		final Integer id_default      = new Integer( 0 );
		final String  name_default    = "";
		final byte[]  plk_default     = new byte[0];
		
		definitions.put( KEY_VERSION,      default_version );
		definitions.put( KEY_ID,           id_default      );
		definitions.put( KEY_NAME,         name_default    );
		definitions.put( KEY_VALUES,       plk_default     );
		
		return( definitions );
	}
	
	/**
	 * @see DataObject#setId(int)
	 */
	@Override
	protected void 
	setId (final int id)
	{
		this.id = id;
	}
	
	/**
	 * @see uk.co.dralaza.mobile.dataaccess.DataObject#setSys_Archived(boolean)
	 */
	@Override
	protected void 
	setSys_Archived (final boolean sys_archived)
	{
		// Records of this type cannot be archived; any attempt throws.
		throw new IllegalStateException ("cannot delete Form record");
	}
	
	/**
	 * Get the id.
	 *
	 * @return id.
	 */
	@Override
	public int 
	getId()
	{
		return id;
	}
	
	/**
	 * Get the name.
	 *
	 * @return Name.
	 */
	public String 
	getName()
	{
		return name;
	}
	
	/**
	 * @see uk.co.dralaza.mobile.dataaccess.DataObject#getSys_Archived()
	 */
	@Override
	public boolean 
	getSys_Archived()
	{
		return false;
	}
	
	/**
	 * Initialise a PropertySet with the values of this PersistenceLookup. The PropertySet 
	 * must have the same name as the PropertySet which was originally used to construct 
	 * this PersistenceLookup from.
	 * 
	 * @param ps  PropertySet to initialise with
	 */
	public void 
	initPropertySet (final PropertySet ps)
	{
		// Was this ps the one this object was originally persisted with?
		if (!ps.getName().equals (name))
		{
			// Stops one set's stored values from being loaded into a set with a different name.
			throw new IllegalArgumentException ("ps name does not match the stored name for this PropertySetDataObject");
		}
		
		// Populate the ps with values from the PersistenceLookup.
		// Properties that are not in the PersistenceLookup take their default value.
		// So, what happens if a stored value is for a property that no longer exists?
		// It will simply be ignored
		final Enumeration propertyList = ps.elements();
		// Each property reads only its own key. Stored keys with no matching property are ignored,
		// and missing keys give the default.
		while (propertyList.hasMoreElements())
		{
			((Property)(propertyList.nextElement())).readValue (propertyValueLookup);
		}		
	}

	/**
	 * @see DataObject#initializeFrom(Hashtable)
	 */
	@Override
	public void 
	initializeFrom (final Hashtable hash)
	{
		final Enumeration e = hash.keys();
		
		while( e.hasMoreElements() )
		{
			final Object k = e.nextElement();
			final Object v = hash.get( k );
			
			// Null keys or values are skipped, leaving the field as it was.
			if( v == null || k == null )
			{
				continue;
			}
			
			// Fields are matched by both key and value type; an entry with the right key but the
			// wrong type is ignored.
			if( v instanceof Integer && k.equals( KEY_ID ))
			{
				this.id = ((Integer)v).intValue();
			}
			else if( v instanceof String && k.equals( KEY_NAME ))
			{
				this.name = (String)v;
			}
			else if (!WorkMobile.isCn1IOS)
			{
							// On this path the values entry is used only if it is a byte array.
							if( v instanceof byte[] && k.equals( KEY_VALUES ))
							{
									this.propertyValueLookup = PersistenceLookup.createFromByteArray( (byte[])v );
							}
			}
			else
			{
				// On this path the Id and Name entries are still handled above. The values entry
				// is cast without a type check, and any failure is logged with the lookup left
				// unchanged.
				if (k.equals (KEY_VALUES))
				{
					try
					{
						propertyValueLookup = PersistenceLookup.createFromByteArray( (byte[])v );
					}
					catch (final Exception e1)
					{
						Application.log (1000, "initializeFrom() method " + e1);
					}
				}
			}
						
		}
	}
	
	/**
	 * @see uk.co.dralaza.mobile.dataaccess.DataObject#matches(int, int)
	 */
	@Override
	public boolean 
	matches (final int formId, final int entityId)
	{
		// Never matches any form and entity pair.
		return false;
	}
	
	/**
	 * @see DataObject#toHash()
	 */
	@Override
	public Hashtable 
	toHash()
	{
		final Hashtable hash = new Hashtable();
		
		// Always writes version 1.
		hash.put (KEY_VERSION, VERSION);
		hash.put (KEY_ID, new Integer( id ));
		hash.put (KEY_NAME, name);
		// Throws NullPointerException if no values lookup was ever set.
		hash.put (KEY_VALUES, propertyValueLookup.toByteArray());
		
		return hash;
	}
}
