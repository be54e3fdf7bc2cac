/*
 * Single-method callback that is told the new editable flag when it changes.
 */
package uk.co.dralaza.mobile.components.events;

public interface UserEditableStatusListener {

    void onUserEditableChanged(boolean editable);
}
