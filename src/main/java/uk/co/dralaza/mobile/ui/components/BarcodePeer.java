/*
 * Combines button-text, observable-data, required-status and user-editable-status listening with
 * ComponentPeer's create/dispose lifecycle.
 */
package uk.co.dralaza.mobile.ui.components;

import uk.co.dralaza.mobile.components.events.ButtonTextListener;
import uk.co.dralaza.mobile.components.events.ObservableDataListener;
import uk.co.dralaza.mobile.components.events.RequiredStatusListener;
import uk.co.dralaza.mobile.components.events.UserEditableStatusListener;

/**
 * Declares no methods, so all its members come from the four listener interfaces and
 * ComponentPeer.
 */
public interface BarcodePeer extends ButtonTextListener, ObservableDataListener,  RequiredStatusListener, ComponentPeer, UserEditableStatusListener {
    
}
