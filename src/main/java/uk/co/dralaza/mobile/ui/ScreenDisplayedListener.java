package uk.co.dralaza.mobile.ui;

/**
 * Interface for a listener that is called whenever a particular form instance is displayed by
 * the UI system.
 */
public interface ScreenDisplayedListener {

    /**
     * Called when a form is displayed by the UI system.
     * 
     * @param screen the form that was displayed.
     */
    void screenDisplayed(Screen screen);

}
