/*
 * Wraps java.util.Hashtable and forwards each call to it, adding int-key overloads that box keys
 * into Integer. On the platforms flagged by WorkMobile.isCn1IOS or WorkMobile.isCn1WP8, get checks
 * for the key before looking it up, and put ignores null values instead of passing them on.
 */
package uk.co.dralaza.mobile.collections;

import java.util.Enumeration;

import uk.co.dralaza.mobile.workmobile.WorkMobile;

public class Hashtable {
	private final java.util.Hashtable table;

	public Hashtable() {
		table = new java.util.Hashtable();
	}

	public Hashtable(int capacity) {
		table = new java.util.Hashtable(capacity);
	}

	/**
	 * Presizes to the source's size, then copies each key, with the value the source returns for
	 * it, straight into the new inner table.
	 */
	public Hashtable(Hashtable table) {
		this(table.size());
		Object key;
		for (Enumeration i = table.keys(); i.hasMoreElements();) {
			key = i.nextElement();
			this.table.put(key, table.get(key));
		}
	}

	public void clear() {
		table.clear();
	}

	public boolean contains(Object value) {
		return table.contains(value);
	}

	public boolean containsKey(int key) {
		return containsKey(new Integer(key));
	}

	public boolean containsKey(Object key) {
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
		Hashtable otherTable = (Hashtable) obj;
		if (size() != otherTable.size()) {
			return false;
		}
		Object key;
		for (Enumeration i = keys(); i.hasMoreElements();) {
			key = i.nextElement();
			// Sizes match, so equal values for each of this table's keys mean the mappings are the
			// same; a key missing from the other gives null there and fails this test.
			if (!get(key).equals(otherTable.get(key))) {
				return false;
			}
		}
		return true;
	}

	public Object get(int key) {
		return get(new Integer(key));
	}

	public Object get(Object key) {
	    if (WorkMobile.isCn1IOS || WorkMobile.isCn1WP8) {
	    	if (!table.containsKey(key)) {
	    		return null;
	    	}
	    }
		return table.get(key);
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

	public Object put(int key, Object value) {
		return put(new Integer(key), value);
	}

	public Object put(Object key, Object value) {
		// On the flagged platforms a null value is not stored and null is returned; elsewhere
		// java.util.Hashtable rejects it with a NullPointerException.
		if ((WorkMobile.isCn1IOS || WorkMobile.isCn1WP8)
				&& value == null) {
			return null;
		}
		return table.put(key, value);
	}

	public Object remove(int key) {
		return remove(new Integer(key));
	}

	public Object remove(Object key) {
		if (table.containsKey(key)) {
			return table.remove(key);
		}
		return null;
	}

	public int size() {
		return table.size();
	}

	public String toString() {
		return table.toString();
	}

}
