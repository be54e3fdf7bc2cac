/*
 * Keeps a set of objects in a Hashtable wrapper, storing each element as both key and value so
 * that membership is a key lookup and elements() can enumerate the values directly. The int
 * overloads box into Integer, so add(5) and contains(new Integer(5)) refer to the same element.
 * Equality comes from the element set, and hashing from the underlying table.
 */
package uk.co.dralaza.mobile.collections;

import java.util.Enumeration;

public final class HashSet {
	private final Hashtable lookup;

	public HashSet() {
		lookup = new Hashtable();
	}

	public HashSet(int initialSize) {
		lookup = new Hashtable(initialSize);
	}

	public HashSet(Enumeration elements) {
		this.lookup = new Hashtable();
		addAll(elements);
	}

	public void add(int e) {
		add(new Integer(e));
	}

	/**
	 * Adding a duplicate replaces the entry with itself, so the size is unchanged.
	 */
	public void add(Object e) {
		lookup.put(e, e);
	}

	public void addAll(Enumeration elements) {
		Object e;
		while (elements.hasMoreElements()) {
			e = elements.nextElement();
			lookup.put(e, e);
		}
	}

	public void addAll(HashSet otherSet) {
		addAll(otherSet.elements());
	}

	public void clear() {
		lookup.clear();
	}

	public boolean contains(int e) {
		return contains(new Integer(e));
	}

	public boolean contains(Object e) {
		return lookup.containsKey(e);
	}

	public Enumeration elements() {
		return lookup.elements();
	}

	/**
	 * Only another exact HashSet can be equal; with equal sizes, every element of this set being
	 * in the other means both hold the same elements.
	 */
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (obj == null) {
			return false;
		}
		Class c = obj.getClass();
		if (HashSet.class != c) {
			return false;
		}
		HashSet otherSet = (HashSet) obj;
		if (size() != otherSet.size()) {
			return false;
		}
		Object e;
		for (Enumeration i = elements(); i.hasMoreElements(); ) {
			e = i.nextElement();
			if (!otherSet.contains(e)) {
				return false;
			}
		}
		return true;
	}

	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((lookup == null) ? 0 : lookup.hashCode());
		return result;
	}

	public boolean isEmpty() {
		return lookup.isEmpty();
	}

	public boolean remove(int i) {
		return remove(new Integer(i));
	}

	public boolean remove(Object e) {
		return lookup.remove(e) != null;
	}

	public void removeAll(Enumeration elements) {
		Object e;
		while (elements.hasMoreElements()) {
			e = elements.nextElement();
			lookup.remove(e);
		}
	}

	public int size() {
		return lookup.size();
	}

	public Vector toVector() {
		Vector v = new Vector(lookup.size());
		for (Enumeration e = lookup.elements(); e.hasMoreElements(); ) {
			v.addElement(e.nextElement());
		}
		return v;
	}

}
