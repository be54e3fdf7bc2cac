/*
 * Single-method callback that receives a boolean value entered by the user.
 */
package uk.co.dralaza.mobile.components.events;

public interface DataEntryBooleanListener {

    void onUserDataEntered(boolean value);
}
