package uk.co.dralaza.mobile.zip;

/**
 * One entry of a zip written by ZipOutputStream: its name, time and general purpose flags, and the
 * CRC, size and local header offset that the stream fills in. Flag 8 means the CRC and size follow
 * the data in a data descriptor.
 */
public class ZipEntry {

	private final String name;

	private long time;

	private int flags;

	private long crc;

	private long size;

	private long offset;

	/**
	 * The entry's time is the time it is created.
	 */
	public ZipEntry(String name) {
		this.name = name;
		this.time = System.currentTimeMillis();
	}

	public String getName() {
		return name;
	}

	public long getTime() {
		return time;
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	public long getCrc() {
		return crc;
	}

	public void setCrc(long crc) {
		this.crc = crc;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public long getOffset() {
		return offset;
	}

	public void setOffset(long offset) {
		this.offset = offset;
	}
}
