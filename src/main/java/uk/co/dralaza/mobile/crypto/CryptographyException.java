/*
 * Checked exception for crypto failures; wrapping a Throwable keeps only its toString text.
 */
package uk.co.dralaza.mobile.crypto;

public final class CryptographyException extends Exception
{
	public CryptographyException(String message)
	{
		super(message);
	}
	
	public CryptographyException(Throwable t)
	{
		this(t.toString());
	}
}
