/*
 * Combines observable-data, required-status and user-editable-status listening with
 * ComponentPeer's create/dispose lifecycle.
 */
package uk.co.dralaza.mobile.ui.components;

import uk.co.dralaza.mobile.components.events.ObservableDataListener;
import uk.co.dralaza.mobile.components.events.RequiredStatusListener;
import uk.co.dralaza.mobile.components.events.UserEditableStatusListener;

/**
 * Extends the same interfaces as DropdownPeer, so implementations of either supply the same
 * methods.
 */
public interface RichTextPeer extends ObservableDataListener, RequiredStatusListener, UserEditableStatusListener, ComponentPeer {
    // No additional functionality or interface methods.
}
