package uk.co.dralaza.mobile.zip;

import java.io.IOException;
import java.io.OutputStream;

/**
 * OutputStream helper that fills in the size and CRC of a ZipEntry from the data written to it.
 */
public final class ZipEntryHelperOutputStream extends OutputStream {

	private static final class SinkOutputStream extends OutputStream {

		public void write(int b) {
		}

		public void write(byte[] b) {
		}

		public void write(byte[] b, int off, int len) {
		}

	}

	private ZipEntry entry;

	private ZipOutputStream zip;

	public ZipEntryHelperOutputStream(ZipEntry entry) throws IOException {
		// The zip bytes are thrown away. Only the stream's size and CRC counting is used.
		zip = new ZipOutputStream(new SinkOutputStream());
		// These zeros are replaced in closeEntry only when the entry has flag 8 set. Without flag
		// 8, any written data causes a size mismatch.
		entry.setSize(0);
		entry.setCrc(0);
		this.entry = entry;
		zip.putNextEntry(entry);
	}

	public void close() throws IOException {
		zip.closeEntry();
		// clear the data descriptor flag
		entry.setFlags(entry.getFlags() & ~8);
	}

	public void write(int b) throws IOException {
		write(new byte[] {(byte) b}, 0, 1);
	}

	public void write(byte[] b, int off, int len) throws IOException {
		zip.write(b, off, len);
	}

}
