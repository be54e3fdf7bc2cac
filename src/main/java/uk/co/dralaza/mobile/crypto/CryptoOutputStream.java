/*
 * Encrypting output stream that gathers written bytes in a 64 KiB buffer. When the buffer fills,
 * or on flush or close, it encrypts the buffered bytes through the provider and writes a four-byte
 * length followed by the ciphertext, the framing CryptoInputStream reads back. Buffer writes and
 * block emission are synchronized on the stream.
 */
package uk.co.dralaza.mobile.crypto;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

final class CryptoOutputStream extends OutputStream
{
	private static final int BLOCK_SIZE = 64 * 1024;
	
	private DataOutputStream out;
	private CryptographicProvider cryptographicProvider;
	private byte[] buffer;
	private int ptr;

	CryptoOutputStream(OutputStream out, CryptographicProvider cryptographicProvider)
	{
		this.out = new DataOutputStream(out);
		this.cryptographicProvider = cryptographicProvider;
		buffer = new byte[BLOCK_SIZE];
		ptr = 0;
	}

	// Encrypts the buffered bytes and writes them as a length-prefixed block.
	private synchronized void flushEncryptionBuffer() throws IOException
	{
		if (ptr > 0)
		{
			byte[] plainTextBlockData = new byte[ptr];
			System.arraycopy(buffer, 0, plainTextBlockData, 0, ptr);
			ptr = 0;
			byte[] encryptedBlock;
			try
			{
				encryptedBlock = cryptographicProvider.encrypt(plainTextBlockData);
			}
			catch (CryptographyException ce)
			{
				throw new IOException(ce.toString());
			}
			out.writeInt(encryptedBlock.length);
			out.write(encryptedBlock);
		}
	}

	public void close() throws IOException
	{
		// flush runs first, so a partly filled buffer is emitted as a final, shorter block before
		// the underlying stream closes.
		flush();
		out.close();
	}

	public void flush() throws IOException
	{
		flushEncryptionBuffer();
		out.flush();
	}

	public synchronized void write(int b) throws IOException
	{
		buffer[ptr] = (byte) b;
		ptr++;
		if (ptr == BLOCK_SIZE)
		{
			flushEncryptionBuffer();
		}
	}
	
	public synchronized void write(byte[] b, int off, int len) throws IOException
	{
		if (off + len > b.length)
		{
			throw new ArrayIndexOutOfBoundsException(off + " + " + len + " > " + b.length);
		}
		
		while (len > 0)
		{
			// Copies only what fits in the buffer: with 60,000 bytes buffered and len 10,000,
			// 5,536 go in, the full block is emitted, and the remaining 4,464 start a new block.
			int amount = Math.min(len, BLOCK_SIZE - ptr);
			System.arraycopy(b, off, buffer, ptr, amount);
			off += amount;
			len -= amount;
			ptr += amount;
			if (ptr == BLOCK_SIZE)
			{
				flushEncryptionBuffer();
			}
		}
	}
}
