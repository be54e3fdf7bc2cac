/*
 * Provides a last-in-first-out stack on the Vector wrapper, with the top at the last index.
 */
package uk.co.dralaza.mobile.collections;

import java.util.EmptyStackException;

public class Stack extends Vector {


	public boolean empty() {
		return isEmpty();
	}

	public Object peek() {
		int len = size();
		if (len == 0)
			throw new EmptyStackException();
		return elementAt(len - 1);
	}

	public Object pop() {
		Object obj;
		int len = size();
		obj = peek();
		removeElementAt(len - 1);
		return obj;
	}

	public Object push(Object item) {
		addElement(item);
		return item;
	}

	/**
	 * Gives a 1-based distance from the top: in a stack of three, the top is 1 and the bottom is
	 * 3; an absent object gives -1.
	 */
	public int search(Object o) {
		int i = lastIndexOf(o);
		if (i >= 0) {
			return size() - i;
		}
		return -1;
	}

}
