/*
 * Single-method callback that receives a user-entered number as a double.
 */
package uk.co.dralaza.mobile.components.events;

public interface DataEntryNumberListener {

    void onUserDataEntered(double value);
}
