/*
 * Adds a default value, a read-only flag and a mobile-editable flag to an expression-driven field,
 * and tells UserEditableStatusListeners when the combined editability changes. isUserEditable
 * combines the flags, and setMobileUserEditable compares its result before and after a change to
 * decide whether to notify.
 */
package uk.co.dralaza.mobile.components;

import java.util.Enumeration;

import uk.co.dralaza.mobile.collections.Vector;
import uk.co.dralaza.mobile.components.events.UserEditableStatusListener;
import uk.co.dralaza.mobile.ui.MainMenuScreen;
import uk.co.dralaza.mobile.ui.components.ComponentPeer;

public abstract class DefaultValueComponentModel extends ExpressionComponentModel implements UserEditableField {

    private final Vector userEditableListeners = new Vector();
    private boolean readOnly;
    protected String defaultValue;
    protected boolean mobileUserEditable = true;

    public DefaultValueComponentModel(ComponentDefinition documentDefinition) {
        super(documentDefinition);
        this.defaultValue = documentDefinition.getString("Default");
        this.readOnly = documentDefinition.getBoolean("ReadOnly");
    }

    final public void addUserEditableStatusListener(UserEditableStatusListener uesl) {
        if (!userEditableListeners.contains(uesl)) {
            userEditableListeners.addElement(uesl);
        }
    }

    public boolean getMobileUserEditable() {
        return mobileUserEditable;
    }

    public boolean isReadOnly() {
        return this.readOnly;
    }

    /**
     * In the sent folder a field is never editable; elsewhere it must be both not read-only and
     * mobile-editable.
     */
    public boolean isUserEditable() {

        boolean editable = true;
        if (MainMenuScreen.inSentFolder()) {
            editable = false;
        } else {
            editable = !readOnly && this.mobileUserEditable;
        }

        return editable;
    }

    final protected String getDefaultValue2() {
        return defaultValue;
    }

    final public void removeUserEditableStatusListener(UserEditableStatusListener uesl) {
        userEditableListeners.removeElement(uesl);
    }

    public void setMobileUserEditable(boolean editable) {
        // In the sent folder the flag is forced to false and no listener is told.
        if (MainMenuScreen.inSentFolder()) {
            mobileUserEditable = false;
        } else {
            boolean oldIsUserEditable = isUserEditable();

            this.mobileUserEditable = editable;

            boolean newIsUserEditable = isUserEditable();

            // Listeners hear only of changes in the combined result. For example, with readOnly
            // set, switching the mobile flag leaves the result false both times, so nobody is
            // called. Listeners are called on the current thread.
            if (oldIsUserEditable != newIsUserEditable) {
                Enumeration iter = userEditableListeners.elements();
                while (iter.hasMoreElements()) {
                    UserEditableStatusListener uesl = (UserEditableStatusListener) iter.nextElement();
                    uesl.onUserEditableChanged(newIsUserEditable);
                }
            }
        }
    }

    public void setNativePeer(ComponentPeer peer) {
        super.setNativePeer(peer);
        if (peer instanceof UserEditableStatusListener) {
            addUserEditableStatusListener((UserEditableStatusListener)peer);
        }
    }
}
