/*
 * Single-method callback that receives a user-entered value as a String.
 */
package uk.co.dralaza.mobile.components.events;

public interface DataEntryStringListener {

    void onUserDataEntered(String value);
}
