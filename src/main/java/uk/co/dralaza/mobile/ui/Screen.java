package uk.co.dralaza.mobile.ui;

import java.util.Enumeration;

import uk.co.dralaza.mobile.collections.Vector;

/**
 * Represents a screen. The screen is the root thing that takes up an entire
 * screen (or significant portion thereof) and represents the thing that is 
 * actually displayed on the screen, rather than a popup/modal dialog of some
 * sort.
 * <p>
 * Applications (rather than the framework) typically define screens.
 */
public abstract class Screen extends UserActionSource {

    /**
     * Kept in registration order without duplicates, and notified in that order by displayed().
     */
    private final Vector displayedListeners = new Vector();
    
    /**
     * The state of the execution in the Busy Task, thread safe.
     */
    private volatile boolean runningState;
    
    /**
     * Registers a listener for the displayed event triggered by this form.
     * 
     * @param listener the listener to set; if already registered, this method does nothing.
     */
    public final void addDisplayedListener(ScreenDisplayedListener listener) {
        if (!this.displayedListeners.contains(listener)) {
            this.displayedListeners.addElement(listener);
        }
    }

    /**
     * Returns the running state value.
     * 
     * @return the running state value.
     */
    protected final synchronized boolean getRunningState() {
        // MenuScreen.canBeClosed reads this to refuse closing while a busy task runs.
        return this.runningState;
    }
    
    /**
     * Returns the peer of this screen as a generic <code>java.lang.Object</code>. What that
     * peer actually represents depends on the platform the application runs on.
     * 
     * @return the peer of this screen.
     */
    public abstract Object getPeer();

    /**
     * Indicates that this screen has been displayed and should trigger any <code>ScreenDisplayedListener</code>
     * objects that have been registered for this form instance.
     */
    public final void displayed() {
        // Listeners run one after another on the calling thread, in registration order.
        for (Enumeration e = this.displayedListeners.elements(); e.hasMoreElements();) {
            ((ScreenDisplayedListener) e.nextElement()).screenDisplayed(this);
        }
    }
    
    /**
     * Indicates that this screen has been opened and should be prepared for it.
     * Subclasses implement this method to do their actual 'prep work'.
     */
    public abstract void prepare();
    
    /**
     * Indicates that the screen is about to be unprepared.
     */
    public abstract void unprepare();
    
    /**
     * De-registers a previously registered listener for the displayed event triggered by this form.
     * 
     * @param listener the listener to remove; if not registered, this method does nothing.
     */
    public final void removeDisplayedListener(ScreenDisplayedListener listener) {
        this.displayedListeners.removeElement(listener);
    }

    /**
     * Records whether a busy task is currently running.
     * 
     * @param running whether a busy task is running.
     */
    public final synchronized void onBusyTaskStateChanged(boolean running) {
        // Set true when a busy task starts and false when it ends; canBeClosed depends on it being
        // reset.
        this.runningState = running;
    }

}
