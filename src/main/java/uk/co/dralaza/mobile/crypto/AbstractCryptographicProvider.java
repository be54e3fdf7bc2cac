/*
 * Base provider whose stream methods wrap streams in block codecs that call back into this
 * provider's encrypt and decrypt.
 */
package uk.co.dralaza.mobile.crypto;

import java.io.InputStream;
import java.io.OutputStream;

public abstract class AbstractCryptographicProvider implements CryptographicProvider
{
	public InputStream openInputStream(InputStream in)
	{
		return new CryptoInputStream(in, this);
	}
	
	public OutputStream openOutputStream(OutputStream out)
	{
		return new CryptoOutputStream(out, this);
	}
}
