package uk.co.dralaza.mobile.workmobile.restore;

/**
 * Platform-specific restore. Subclasses supply the whole operation.
 */
public abstract class WMRestore {

	/**
	 * Performs the restore operation.
	 */
	public abstract void doRestoreOperation();
}
