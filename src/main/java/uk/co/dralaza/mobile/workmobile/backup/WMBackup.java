/*
 * Declares one abstract operation, doBackup, for subclasses to implement.
 */
package uk.co.dralaza.mobile.workmobile.backup;

public abstract class WMBackup
{
	public abstract void doBackup();
}
