/*
 * Holds a Runnable together with a formula-based flag.
 */
package uk.co.dralaza.mobile.workmobile;

class ThreadRunner {
    public Runnable runnable;

    public boolean isForumulaBased;
}
