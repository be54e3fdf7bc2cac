/*
 * A single callback for reacting to a back press.
 */
package uk.co.dralaza.mobile.ui;

public interface BackHandler {
    public void backPressed();
}
