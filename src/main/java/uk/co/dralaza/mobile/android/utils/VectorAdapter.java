/*
 * Appends the elements of enumerations to the caller's own Vector, which getVector returns as the
 * same instance.
 */
package uk.co.dralaza.mobile.android.utils;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Wraps a {@link Vector} and adds the elements of enumerations to it.
 * 
 */
public final class VectorAdapter<T> {
	private final Vector<T> vector;

	public VectorAdapter(Vector<T> vector) {
		this.vector = vector;
	}

	public VectorAdapter(Vector<T> vector, Enumeration<?> enumeration) {
		this(vector);
		addAll(enumeration);
	}

	@SuppressWarnings("unchecked")
	public void addAll(Enumeration<?> enumeration) {
		while (enumeration.hasMoreElements()) {
			// The cast is unchecked, so an element of the wrong type is only caught when it is
			// later read as T.
			this.vector.add((T) enumeration.nextElement());
		}
	}

	public Vector<T> getVector() {
		return this.vector;
	}
}
