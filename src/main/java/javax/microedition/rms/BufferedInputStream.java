package javax.microedition.rms;

import java.io.InputStream;

/**
 * Code using this package name gets the standard java.io buffered stream with its default buffer
 * size.
 */
public class BufferedInputStream extends java.io.BufferedInputStream {
	/**
	 * Uses standard Java input buffer setting.
	 * 
	 * @param in stream to be buffered.
	 */
	public BufferedInputStream(InputStream in) {
		super(in);
	}
}
