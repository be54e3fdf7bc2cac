/*
 * Wraps java.util.Vector and forwards its methods to it. Equality and hashing also come from the
 * inner vector, so two wrappers of the same exact class holding equal elements in the same order
 * are equal and share a hash code.
 */
package uk.co.dralaza.mobile.collections;

import java.util.Enumeration;

import uk.co.dralaza.mobile.utils.Collections;

public class Vector {
	private final java.util.Vector v;

	public Vector() {
		v = new java.util.Vector();
	}

	public Vector(int size) {
		v = new java.util.Vector(size);
	}

	/**
	 * The gain is the capacity increment java.util.Vector uses when full; zero or less makes it
	 * double instead.
	 */
	public Vector(int size, int gain) {
		v = new java.util.Vector(size, gain);
	}

	public Vector(Vector v) {
		// Presizes to the source's element count before passing this and the source's elements to
		// Collections.addAll.
		this(v.size());
		Collections.addAll(this, v.elements());
	}

	public void addElement(Object obj) {
		v.addElement(obj);
	}

	public int capacity() {
		return v.capacity();
	}

	public boolean contains(Object elem) {
		return v.contains(elem);
	}

	public void copyInto(Object[] anArray) {
		v.copyInto(anArray);
	}

	public Object elementAt(int index) {
		return v.elementAt(index);
	}

	public Enumeration elements() {
		return v.elements();
	}

	public void ensureCapacity(int minCapacity) {
		v.ensureCapacity(minCapacity);
	}

	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Because of the exact-class check, a Stack never equals a plain Vector, even with the
		// same elements.
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		} else {
			return this.v.equals(((Vector) obj).v);
		}
	}

	public Object firstElement() {
		return v.firstElement();
	}

	@Override
	public int hashCode() {
		return v.hashCode();
	}

	public int indexOf(Object elem) {
		return v.indexOf(elem);
	}

	public int indexOf(Object elem, int index) {
		return v.indexOf(elem, index);
	}

	public void insertElementAt(Object obj, int index) {
		v.insertElementAt(obj, index);
	}

	public boolean isEmpty() {
		return v.isEmpty();
	}

	public Object lastElement() {
		return v.lastElement();
	}

	public int lastIndexOf(Object elem) {
		return v.lastIndexOf(elem);
	}

	public int lastIndexOf(Object elem, int index) {
		return v.lastIndexOf(elem, index);
	}

	public void removeAllElements() {
		v.removeAllElements();
	}

	public boolean removeElement(Object obj) {
		return v.removeElement(obj);
	}

	public void removeElementAt(int index) {
		v.removeElementAt(index);
	}

	public void setElementAt(Object obj, int index) {
		v.setElementAt(obj, index);
	}

	/**
	 * Growing pads the end with nulls; shrinking drops the elements past newSize.
	 */
	public void setSize(int newSize) {
		v.setSize(newSize);
	}

	public int size() {
		return v.size();
	}

	public String toString() {
		return v.toString();
	}

	public void trimToSize() {
		v.trimToSize();
	}
}
