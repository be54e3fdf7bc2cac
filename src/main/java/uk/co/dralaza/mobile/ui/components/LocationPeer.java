/*
 * Combines observable-data, required-status, button-text and user-editable-status listening with
 * ComponentPeer's create/dispose lifecycle.
 */
package uk.co.dralaza.mobile.ui.components;

import uk.co.dralaza.mobile.components.events.ButtonTextListener;
import uk.co.dralaza.mobile.components.events.ObservableDataListener;
import uk.co.dralaza.mobile.components.events.RequiredStatusListener;
import uk.co.dralaza.mobile.components.events.UserEditableStatusListener;

/**
 * Declares no methods; it is the DropdownPeer listener set plus ButtonTextListener.
 */
public interface LocationPeer extends ObservableDataListener, RequiredStatusListener, ButtonTextListener, ComponentPeer, UserEditableStatusListener {

}
