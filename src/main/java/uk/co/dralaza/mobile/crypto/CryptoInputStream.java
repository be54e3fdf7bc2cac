/*
 * Decrypting input stream that reads blocks, each a four-byte big-endian length followed by that
 * many encrypted bytes. It decrypts one block at a time through the provider and serves reads from
 * that plain block until it is used up. A clean end of input at a length prefix marks the stream
 * finished, while a short block or a decryption failure surfaces as IOException.
 */
package uk.co.dralaza.mobile.crypto;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import uk.co.dralaza.mobile.application.Application;

final class CryptoInputStream extends InputStream
{
	private DataInputStream in;
	private CryptographicProvider cryptographicProvider;
	private boolean endOfStream;
	private byte[] currentBlock;
	private int ptr;
	
	CryptoInputStream(InputStream in, CryptographicProvider cryptographicProvider)
	{
		this.in = new DataInputStream(in);
		this.cryptographicProvider = cryptographicProvider;
	}
	
	// Reads and decrypts the next length-prefixed block once the current one is used up.
	private void ensureBufferFull() throws IOException
	{
		if (!endOfStream)
		{
			if (currentBlock == null || ptr == currentBlock.length)
			{
				try
				{
					int size = in.readInt();
					byte[] blockData = new byte[size];
					try
					{
						in.readFully(blockData);
					}
					catch (EOFException truncated)
					{
						throw new IOException("Stream ended part way through a block.");
					}
					currentBlock = cryptographicProvider.decrypt(blockData);
					ptr = 0;
				}
				catch (EOFException ee)
				{
					// An EOFException here can only come from readInt, because a short block body
					// is rethrown as IOException above. It therefore marks end of input between
					// blocks, and every later read returns -1.
					Application.log(1000, "Unexpected EOF while reading stream.", ee);
					endOfStream = true;
				}
				catch (CryptographyException ce)
				{
					throw new IOException(ce.toString());
				}
			}
		}
	}

	public int available()
	{
		return currentBlock == null ? 0 : currentBlock.length - ptr;
	}

	public void close() throws IOException
	{
		in.close();
	}

	public int read() throws IOException
	{
		ensureBufferFull();
		return endOfStream ? -1 : currentBlock[ptr++] & 0xFF;
	}

	public int read(byte[] b, int off, int len) throws IOException
	{
		ensureBufferFull();
		// Returns no more than what is left of the current block: with 100 bytes left and len 500,
		// it copies and returns 100.
		int result = endOfStream ? -1 : Math.min(available(), len);
		if (!endOfStream)
		{
			System.arraycopy(currentBlock, ptr, b, off, result);
			ptr += result;
		}
		return result;
	}
}
