/*
 * Interface for components with a button: current text, listeners for text changes, and press
 * handling.
 */
package uk.co.dralaza.mobile.components;

import uk.co.dralaza.mobile.components.events.ButtonTextListener;

public interface ComponentWithButton {
    public void addButtonTextListener(ButtonTextListener listener);

    public String getButtonText();

    public void onButtonTriggered();

    public void removeButtonTextListener(ButtonTextListener listener);
}
