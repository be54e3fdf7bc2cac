package uk.co.dralaza.mobile.utils;

import java.util.Enumeration;

import uk.co.dralaza.mobile.collections.Vector;

/**
 * Model
 * <p/>
 * Provides the basic <code>Model</code> of the Model View Controller design pattern: a subclass
 * marks itself changed with setChanged and then calls notifyViews, which updates every added
 * <code>View</code> once and clears the mark.
 */
public abstract class Model {
    private final Vector views = new Vector();
    private boolean changed;

    /**
     * Adds a view to be updated when this model changes; a view already added is not added again.
     *
     * @param view The view to add.
     */
    public synchronized void addView(View view) {
        if (!views.contains(view)) {
            views.addElement(view);
        }
    }

    protected synchronized void setChanged() {
        changed = true;
    }

    /**
     * Updates every view, with no event, if the model has been marked changed.
     */
    protected void notifyViews() {
        Vector toUpdate;
        synchronized (this) {
            if (!changed) {
                return;
            }
            changed = false;
            toUpdate = new Vector(views);
        }
        for (Enumeration e = toUpdate.elements(); e.hasMoreElements();) {
            ((View) e.nextElement()).update(this, null);
        }
    }
}
