/*
 * Combines observable-data, required-status and user-editable-status listening with
 * ComponentPeer's lifecycle.
 */
package uk.co.dralaza.mobile.ui.components;

import uk.co.dralaza.mobile.components.events.ObservableDataListener;
import uk.co.dralaza.mobile.components.events.RequiredStatusListener;
import uk.co.dralaza.mobile.components.events.UserEditableStatusListener;

/**
 * Extends the same interfaces as DropdownPeer and declares no methods of its own.
 */
public interface SegmentPeer extends ObservableDataListener, RequiredStatusListener, UserEditableStatusListener, ComponentPeer {
    
}
