/*
 * Lets a field report and set whether the mobile user may edit it.
 */
package uk.co.dralaza.mobile.components;

public interface UserEditableField {
    boolean isUserEditable();

    void setMobileUserEditable(boolean isUserEditable);
}
