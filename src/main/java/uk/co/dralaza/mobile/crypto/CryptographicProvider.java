/*
 * Contract for a pluggable cipher: initialise it with a credential, transform whole byte blocks in
 * either direction, and wrap streams for encrypted reading or writing.
 */
package uk.co.dralaza.mobile.crypto;

import java.io.InputStream;
import java.io.OutputStream;

public interface CryptographicProvider
{
	public void init(String credential) throws CryptographyException;
	
	public byte[] encrypt(byte[] input) throws CryptographyException;
	
	public byte[] decrypt(byte[] input) throws CryptographyException;
	
	public InputStream openInputStream(InputStream in);
	
	public OutputStream openOutputStream(OutputStream out);
}
