/*
 * Pass-through provider: encrypt and decrypt return the input array unchanged, but they throw
 * IllegalStateException until init has been called with any credential.
 */
package uk.co.dralaza.mobile.crypto;

import java.io.InputStream;
import java.io.OutputStream;

public final class NullCryptoProvider extends AbstractCryptographicProvider
{
	private boolean initialized;
	
	public void init(String credential)
	{
		initialized = true;
	}
	
	private void checkInitialized()
	{
		if (!initialized)
		{
			throw new IllegalStateException("not initialized");
		}
	}
	
	public byte[] encrypt(byte[] input)
	{
		checkInitialized();
		return input;
	}
	
	public byte[] decrypt(byte[] input)
	{
		checkInitialized();
		return input;
	}
	
	/**
	 * Overrides the inherited wrapping, so streams come back as they are, with no length-prefixed
	 * block framing.
	 */
	public InputStream openInputStream(InputStream in)
	{
		return in;
	}
	
	public OutputStream openOutputStream(OutputStream out)
	{
		return out;
	}
}
