package uk.co.dralaza.mobile.utils;

/**
 * View
 * <p/>
 * Provides the basic <code>View</code> interface of the
 * Model View Controller design pattern.
 */
public interface View {
    /**
     * Update the view using the specified <code>Model</code>.
     *
     * @param model The model to use to update the view.
     * @param event An optional event object that can be used to give the user further information about
     *              the update. The type of object will depend on the notification being received.
     */
    void update(Model model, Object event);
}
