/*
 * Writes an uncompressed (stored) ZIP archive to a wrapped stream. putNextEntry records the
 * entry's offset and writes its local header. write passes bytes through while totalling size and
 * CRC-32. closeEntry checks or fills in those values and queues the entry. finish then appends a
 * central directory record for each queued entry plus the end record, and close calls finish
 * before closing the wrapped stream.
 */
package uk.co.dralaza.mobile.zip;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Vector;

import uk.co.dralaza.mobile.dataaccess.DateTime;

/**
 * Substitute for java.util.zip.ZipOutputStream that only supports the creation of uncompressed
 * files.
 * 
 */
public class ZipOutputStream extends OutputStream {

	private static final int COMPRESSION_MODE_NONE = 0;

	private static final int VERSION_CREATED_BY = 20;

	private static final int VERSION_NEEDED = 20;

	/**
	 * CRC-32 lookup table for the reflected polynomial 0xedb88320, built once; entry n holds the
	 * remainder of byte n after eight shift-and-XOR steps.
	 */
	private static final int[] CRC_TABLE = new int[256];

	static {
		int c;
		for (int n = 0; n < 256; n++) {
			c = n;
			for (int k = 0; k < 8; k++) {
				c = ((c & 1) == 1) ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
			}
			CRC_TABLE[n] = c;
		}
	}

	private static int toDosDate(Calendar time) {
		int result;

		result = time.get(Calendar.DAY_OF_MONTH) | ((time.get(Calendar.MONTH) + 1) << 5) | ((time
				.get(Calendar.YEAR) - 1980) << 9);

		return result;
	}

	/**
	 * Packs seconds/2 into bits 0-4, minutes into bits 5-10 and hours into bits 11-15; e.g.
	 * 13:45:30 gives 15 | 45<<5 | 13<<11 = 15 + 1440 + 26624 = 28079.
	 */
	private static int toDosTime(Calendar time) {
		int result;

		result = (time.get(Calendar.SECOND) >> 1) | (time.get(Calendar.MINUTE) << 5)
				| (time.get(Calendar.HOUR_OF_DAY) << 11);

		return result;
	}

	/**
	 * General-purpose flag bit 3 means the CRC and sizes follow the entry data in a data
	 * descriptor.
	 */
	private static boolean useDescriptor(ZipEntry entry) {
		return (entry.getFlags() & 8) != 0;
	}

	private int entryCrc;

	private int entrySize;

	/**
	 * Bytes written to out so far; writeLE, write and the file-name writes all add to it, so it
	 * yields header offsets and the central directory start.
	 */
	private long offset;

	private OutputStream out;

	/**
	 * Entry currently open, or null; putNextEntry, write and finish check it to enforce the call
	 * order.
	 */
	private ZipEntry entry;

	private Vector entries;

	public ZipOutputStream(OutputStream source) {
		entries = new Vector();
		offset = 0;
		out = source;
	}

	private void writeCentralDirectoryHeader(ZipEntry entry) throws IOException {
		int compressionMethod;

		compressionMethod = COMPRESSION_MODE_NONE;

		byte[] fileName = entry.getName().getBytes("UTF-8");
		
		Calendar cal = Calendar.getInstance();
		cal.setTime(new DateTime(entry.getTime()));
		
		// little-endian
		writeLE32(0x02014b50);
		writeLE16(VERSION_CREATED_BY); // version made by
		writeLE16(VERSION_NEEDED);
		writeLE16(entry.getFlags());
		writeLE16(compressionMethod);
		writeLE16(toDosTime(cal));
		writeLE16(toDosDate(cal));
		writeLE32((int) entry.getCrc()); // crc
		writeLE32((int) entry.getSize()); // compressed size
		writeLE32((int) entry.getSize()); // uncompressed size
		writeLE16(fileName.length); // file name length
		writeLE16(0); // extra length
		writeLE16(0); // comment length
		writeLE16(0); // start of disk
		writeLE16(0); // internal file attributes
		writeLE32(0); // external file attributes
		writeLE32((int) entry.getOffset()); // relative offset
		out.write(fileName);
		offset += fileName.length;
	}

	/**
	 * Writes the low len bytes of n, least significant first; e.g. writeLE16(0x1234) emits 0x34
	 * then 0x12.
	 */
	private void writeLE(int n, int len) throws IOException {
		int c = n;
		byte[] bytes = new byte[len];
		for (int k = 0; k < len; k++) {
			bytes[k] = (byte) c;
			c >>= 8;
		}
		out.write(bytes, 0, len);
		offset += len;
	}

	private void writeLE16(int n) throws IOException {
		writeLE(n, 2);
	}

	private void writeLE32(int n) throws IOException {
		writeLE(n, 4);
	}

	private void writeLocalFileHeader() throws IOException {
		int versionNeeded, compressionMethod;

		versionNeeded = VERSION_NEEDED;
		compressionMethod = COMPRESSION_MODE_NONE;

		byte[] fileName = entry.getName().getBytes("UTF-8");
		
		Calendar cal = Calendar.getInstance();
		cal.setTime(new DateTime(entry.getTime()));
		
		// little-endian
		writeLE32(0x04034b50);
		writeLE16(versionNeeded);
		writeLE16(entry.getFlags());
		writeLE16(compressionMethod);
		writeLE16(toDosTime(cal));
		writeLE16(toDosDate(cal));
		// With the descriptor flag set, these are the entry's values as of putNextEntry; the real
		// ones go into the descriptor after the data.
		writeLE32((int) entry.getCrc()); // crc
		writeLE32((int) entry.getSize()); // compressed size
		writeLE32((int) entry.getSize()); // uncompressed size
		writeLE16(fileName.length); // file name length
		writeLE16(0); // extra length
		out.write(fileName);
		offset += fileName.length;
	}

	public void close() throws IOException {
		finish();
		out.close();
	}

	public void closeEntry() throws IOException {
		long entryCrc, entrySize;
		boolean useDescriptor;

		// With a descriptor, the computed CRC and size are copied into the entry, so the checks
		// below pass and finish records real values. Without one, the caller must have set both
		// correctly beforehand, or an IOException is thrown.
		useDescriptor = useDescriptor(entry);
		entryCrc = entry.getCrc();
		entrySize = entry.getSize();
		if (useDescriptor) {
			entry.setCrc(this.entryCrc);
			entry.setSize(this.entrySize);
			entryCrc = this.entryCrc;
			entrySize = this.entrySize;
		}
		if (entrySize != this.entrySize) {
			throw new IOException("size mismatch: " + entrySize + " != " + this.entrySize);
		}
		if (entryCrc != this.entryCrc) {
			throw new IOException("crc mismatch: " + entryCrc + " != " + this.entryCrc);
		}
		if (useDescriptor) {
			writeLE32(0x08074b50);
			writeLE32(this.entryCrc); // crc
			writeLE32(this.entrySize); // compressed size
			writeLE32(this.entrySize); // uncompressed size
		}

		entries.addElement(entry);
		entry = null;
	}

	public void finish() throws IOException {
		long centralDirSize, offset;
		Enumeration enumeration;

		if (entry != null) {
			throw new IllegalStateException("closeEntry before closing stream");
		}
		// The central directory starts here; the difference after the loop is its size in bytes.
		offset = this.offset;
		for (enumeration = entries.elements(); enumeration.hasMoreElements();) {
			writeCentralDirectoryHeader((ZipEntry) enumeration.nextElement());
		}
		centralDirSize = this.offset - offset;

		// little-endian
		writeLE32(0x06054b50);
		writeLE16(0); // number of this disk
		writeLE16(0); // disk with central directory
		writeLE16(entries.size()); // central directory entries on this disk
		writeLE16(entries.size());
		writeLE32((int) centralDirSize);
		writeLE32((int) offset);
		writeLE16(0); // zip file comment length
	}

	public void putNextEntry(ZipEntry entry) throws IOException {
		if (entry == null) {
			throw new NullPointerException("null entry");
		}

		if (this.entry != null) {
			throw new IllegalStateException("already writing an entry");
		}
		this.entry = entry;
		// Taken before the local header is written, so it points at the header's first byte.
		entry.setOffset(offset);
		entrySize = 0;
		entryCrc = 0;
		writeLocalFileHeader();
	}

	public void write(int b) throws IOException {
		write(new byte[] {(byte) b}, 0, 1);
	}

	public void write(byte[] b, int off, int len) throws IOException {
		int c;

		if (entry == null) {
			throw new IllegalStateException("no entry to write");
		}
		entrySize += len;
		// The CRC is kept in final (inverted) form, so it is inverted back before the loop and
		// again after, letting successive write calls chain into one CRC-32; & 0xff strips the
		// sign extension of negative bytes.
		c = ~entryCrc;
		for (int k = 0; k < len; k++) {
			c = CRC_TABLE[(c ^ b[off + k]) & 0xff] ^ (c >>> 8);
		}
		entryCrc = ~c;
		out.write(b, off, len);
		offset += len;
	}

}
