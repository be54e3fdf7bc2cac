/*
 * Maps Integer keys to Integer values over the Hashtable wrapper and converts the whole map to and
 * from a byte array. serialize writes a version int, the entry count and then each key and value
 * as big-endian ints, and deserialize reads the same layout back into a new instance. For example,
 * {7=3} becomes the four ints 1, 1, 7, 3, sixteen bytes in all.
 */
package uk.co.dralaza.mobile.collections;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;

import uk.co.dralaza.mobile.application.Application;

public class IntLookup {
	/**
	 * Written as the first int of the serialized form; deserialize reads and discards it.
	 */
	private static final int VERSION = 1;
	private final Hashtable table;

	public IntLookup() {
		table = new Hashtable();
	}

	public static IntLookup deserialize(byte[] input) {
		IntLookup data = new IntLookup();
		// Null or empty input yields an empty lookup without reading anything.
		if (input != null && input.length > 0) {
			ByteArrayInputStream bais = new ByteArrayInputStream(input);
			DataInputStream dais = new DataInputStream(bais);
			try {
				try {
					dais.readInt(); // version
					int count = dais.readInt();
					for (int i = 0; i < count; i++) {
						data.put(dais.readInt(), dais.readInt());
					}
				} finally {
					dais.close();
				}
			} catch (IOException e) {
				Application.log(1000, "I/O Exception while deserializing IntLookup!", e);
			}
		}
		return data;
	}

	public void clear() {
		table.clear();
	}

	public boolean contains(int value) {
		return contains(new Integer(value));
	}

	public boolean contains(Integer value) {
		return table.contains(value);
	}

	public boolean containsKey(int key) {
		return containsKey(new Integer(key));
	}

	public boolean containsKey(Integer key) {
		return table.containsKey(key);
	}

	public Enumeration elements() {
		return table.elements();
	}

	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (obj == null) {
			return false;
		} else if (getClass() != obj.getClass()) {
			return false;
		}
		IntLookup other = (IntLookup) obj;
		if (size() != other.size()) {
			return false;
		}
		Integer key;
		for (Enumeration i = keys(); i.hasMoreElements();) {
			key = (Integer) i.nextElement();
			// Keys come from this table, so get(key) is not null; a key the other lacks makes
			// other.get return null and the comparison false.
			if (!get(key).equals(other.get(key))) {
				return false;
			}
		}
		return true;
	}

	public Integer get(int key) {
		return get(new Integer(key));
	}

	public Integer get(Integer key) {
		return (Integer) table.get(key);
	}

	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((table == null) ? 0 : table.hashCode());
		return result;
	}

	public boolean isEmpty() {
		return table.isEmpty();
	}

	public Enumeration keys() {
		return table.keys();
	}

	public Integer put(int key, int value) {
		return put(new Integer(key), new Integer(value));
	}

	public Integer put(Integer key, Integer value) {
		return (Integer) table.put(key, value);
	}

	public Integer remove(int key) {
		return remove(new Integer(key));
	}

	public Integer remove(Integer key) {
		return (Integer) table.remove(key);
	}

	public byte[] serialize() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream daos = new DataOutputStream(baos);
		try {
			try {
				daos.writeInt(VERSION);
				// Entries follow the order of the keys enumeration, which need not match insertion
				// order; deserialize does not depend on it.
				daos.writeInt(table.size());
				Integer key, value;
				for (Enumeration i = table.keys(); i.hasMoreElements();) {
					key = (Integer) i.nextElement();
					value = (Integer) table.get(key);
					daos.writeInt(key.intValue());
					daos.writeInt(value.intValue());
				}
			} finally {
				daos.close();
			}
		} catch (IOException e) {
			Application.log(1000, "I/O Exception writing to IntLookup!", e);
			throw new RuntimeException("Unexpected error! I/O Exception writing to IntLookup.");
		}
		return baos.toByteArray();
	}

	public int size() {
		return table.size();
	}

	public String toString() {
		return table.toString();
	}

}
