/*
 * Base for persisted records that tracks a dirty flag and at most one owning DataAccess; makeDirty
 * sets the flag and hands the object to that owner's persist.
 */
package uk.co.dralaza.mobile.dataaccess;

import uk.co.dralaza.mobile.collections.Hashtable;

public abstract class DataObject
{
	public static final int NO_ID = 0;
	
	private boolean dirty;
	private DataAccess owner;
	
	protected DataObject()
	{
		// The abstract setId runs here, before the subclass constructor body, to give every new
		// object NO_ID.
		setId(NO_ID);
	}
	
	protected abstract void setId(int id);
	
	protected void setOwner(DataAccess owner)
	{
		// Passing null always detaches, re-assigning the same owner is allowed, and assigning a
		// different non-null owner while one is set throws.
		if (this.owner != null && owner != null && this.owner != owner)
		{
			throw new IllegalStateException("DataObject already has an owning DataAccess assigned");
		}
		this.owner = owner;
	}
	
	protected abstract void setSys_Archived(boolean archived); 
	
	public final void clean()
	{
		dirty = false;
	}
	
	public abstract boolean matches(int minIndex, int maxIndex);
	
	public abstract int getId();
	
	public abstract boolean getSys_Archived();
	
	public abstract void initializeFrom(Hashtable hashtable);
	
	public final boolean isDirty()
	{
		return dirty;
	}
	
	public final void makeDirty()
	{
		dirty = true;
		if (owner != null)
		{
			owner.persist(this);
		}
	}

	public abstract Hashtable toHash();
}
