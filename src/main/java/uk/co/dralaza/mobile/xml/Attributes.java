/*
 * Holds XML tag attribute name/value pairs and converts values to boolean or int on read. Only the
 * java.util.Hashtable constructor sets lowerCaseKeys, which makes later puts and lookups
 * case-insensitive. Instances from the no-argument constructor or createAttributes match keys
 * exactly.
 */
package uk.co.dralaza.mobile.xml;

import java.util.Enumeration;

import org.kxml2.io.KXmlParser;

import uk.co.dralaza.mobile.collections.Hashtable;

/**
 * Holds tag attributes.
 */
public final class Attributes {

	/**
	 * Read by putValue, getValue and hasKey to lower-case a key before storing or looking it up.
	 */
	boolean lowerCaseKeys = false;
	private Hashtable hash;

	public Attributes() {
		hash = new Hashtable();
	}

	public Attributes(java.util.Hashtable input) {
		lowerCaseKeys = true;
		hash = new Hashtable();
		Enumeration e = input.keys();
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			hash.put(key.toLowerCase(), input.get(key));
		}
	}

	public static Attributes createAttributes(KXmlParser source) {
		Attributes attributes = new Attributes();
		int n = source.getAttributeCount();
		for (int i = 0; i < n; i++) {
			attributes.putValue(source.getAttributeName(i), source.getAttributeValue(i));
		}
		return attributes;
	}

	public boolean getBoolean(String key) {
		return getBoolean(key , false);
	}

	public boolean getBoolean(String key, boolean valueIfNull) {
		String temp = getValue(key);
		// Only a case-insensitive "true" gives true; any other present value, such as "1", gives
		// false.
		return (temp != null) ? temp.toLowerCase().equals("true") : valueIfNull;
	}

	public int getInt(String key) {
		// Stays -1 when the key is absent or its trimmed value fails to parse, e.g. "abc".
		int result = -1;
		try {
			String tmp = getValue(key);
			if (tmp != null) {
				result = Integer.parseInt(tmp.trim());
			}
		} catch (Exception error) {
		}

		return result;
	}

	public String getValue(String key) {
		if (lowerCaseKeys) {
			try {
				return (String) hash.get(key.toLowerCase());
			} catch (Exception error) {
				return "";
			}
		}

		return (String) hash.get(key);
	}

	public boolean hasKey(String key) {
		if (lowerCaseKeys) {
			return hash.containsKey(key.toLowerCase());
		} else {
			return hash.containsKey(key);
		}
	}

	public void putValue(String key, String value) {
		if (lowerCaseKeys) {
			hash.put(key.toLowerCase(), value);
		} else {
			hash.put(key, value);
		}
	}

}
