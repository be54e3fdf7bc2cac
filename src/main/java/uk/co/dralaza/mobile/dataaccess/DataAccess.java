/*
 * Base class for record-store persistence of DataObjects, plus a static helper that wipes every
 * store. Subclasses supply the storage operations, and this class adds the shared steps: close
 * flushes and then always releases resources, and archive marks an object and persists it. attach,
 * detach and setObjectId reach DataObject's protected setters, and DataObject.makeDirty calls back
 * into persist on its owner.
 */
package uk.co.dralaza.mobile.dataaccess;

import java.util.Enumeration;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.collections.Hashtable;
import uk.co.dralaza.mobile.collections.Vector;

public abstract class DataAccess
{
	private static final String SYNTAX_ERROR_MESSAGE =
		"subclasses must implement static get() method";

	/**
	 * Deletes every record store the suite can list; a store that fails to delete is logged and
	 * skipped, so the remaining stores are still tried.
	 */
	public static void deleteAllStores()
	{
		String[] stores = RecordStore.listRecordStores();

		if (stores != null)
		{
			for (int i = 0; i < stores.length; i++)
			{
				String name = stores[i];

				try
				{
					RecordStore.deleteRecordStore(name);
				}
				catch (RecordStoreException ree)
				{
					Application.log(
						1000, "deleteallstores() method " + ree);
				}
			}
		}
	}

	/**
	 * Static methods cannot be overridden, so this base version only throws IllegalStateException,
	 * and callers must use a subclass's own static get().
	 */
	public static DataAccess get()
	{
		throw new IllegalStateException(SYNTAX_ERROR_MESSAGE);
	}

	protected abstract void releaseResources();

	protected final void archive(DataObject dataObject)
	{
		// Objects that are already archived are skipped, so repeated calls persist only once.
		if (!dataObject.getSys_Archived())
		{
			dataObject.setSys_Archived(true);
			persist(dataObject);
		}
	}

	protected void prepareStore() {}

	public void clearCache() {}

	public final synchronized void close()
	{
		try
		{
			// The finally block makes releaseResources run even when flush throws.
			flush();
		}
		finally
		{
			releaseResources();
		}
	}

	protected final void detach(DataObject dataObject)
	{
		dataObject.setOwner(null);
	}

	public abstract void delete(int index);

	protected void onBytesLoaded(byte[] bytes) {}

	protected abstract void persist(DataObject dataObject);

	public abstract void flush();

	protected abstract Hashtable createHashtable();

	public abstract String getTypeName();

	protected abstract boolean isOpen2();

	protected void onRecordDeleted(int index) {}

	protected byte[] getDefaultBytes()
	{
		return new byte[0];
	}

	protected final void setObjectId(DataObject dataObject, int id)
	{
		dataObject.setId(id);
	}

	protected final void attach(DataObject dataObject)
	{
		dataObject.setOwner(this);
	}

	protected void onObjectRetrieved(DataObject dataObject) {}

	public abstract void open();

	public abstract void purge();

	/**
	 * Wraps the single index as an Integer in a Vector and delegates to the bulk purge.
	 */
	public void purge(int index) throws DataAccessException
	{
		Vector v = new Vector();
		v.addElement(new Integer(index));
		purge(v);
	}

	public abstract void purge(Vector hs) throws DataAccessException;

	public abstract boolean recordExists(int index);

	public abstract void repair();

	public abstract Enumeration retrieve();

	public abstract DataObject retrieve(int index);

	public abstract Vector retrieve(int minIndex, int maxIndex);

	public abstract int getRemainingRecords() throws DataAccessException;

	public abstract int rowCount();

	public abstract void save(DataObject dataObject);

	public static class DataAccessRuntimeException extends RuntimeException
	{
		private final Exception cause;

		public DataAccessRuntimeException(Exception cause)
		{
			this.cause = cause;
		}

		public Exception getCause()
		{
			return cause;
		}
	}
}
