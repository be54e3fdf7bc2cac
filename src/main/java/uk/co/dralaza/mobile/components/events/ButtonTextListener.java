/*
 * Single-method callback that hands a listener the updated button text.
 */
package uk.co.dralaza.mobile.components.events;

public interface ButtonTextListener {

    void onButtonTextChanged(String buttonText);
}
