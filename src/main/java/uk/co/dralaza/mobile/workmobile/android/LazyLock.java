/*
 * Non-blocking, process-wide try-lock keyed by any object. lock returns false at once when the key
 * is held, even when the calling thread holds it, and release removes the key only when called
 * from the thread that took it.
 */
package uk.co.dralaza.mobile.workmobile.android;

import java.util.Hashtable;

public class LazyLock {	
	private static Hashtable<Object, Thread> lockObjects = new Hashtable<Object , Thread>();
	private LazyLock() {}
	public synchronized static boolean lock(Object o) {
		if (!lockObjects.containsKey(o)) {
			lockObjects.put(o, Thread.currentThread());
			return true;
		} else {
			return false;
		}
	}
	public synchronized static void release(Object o) {
		if (lockObjects.containsKey(o)) {
			Thread lockedBy = lockObjects.get(o);
			if (lockedBy == Thread.currentThread()) {
				lockObjects.remove(o);
			}
		}
	}
}
