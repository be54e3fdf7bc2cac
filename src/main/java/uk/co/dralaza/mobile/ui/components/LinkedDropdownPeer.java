/*
 * Combines observable-data, item-list, required-status and user-editable-status listening with
 * ComponentPeer's create/dispose lifecycle.
 */
package uk.co.dralaza.mobile.ui.components;

import uk.co.dralaza.mobile.components.events.ItemListListener;
import uk.co.dralaza.mobile.components.events.ObservableDataListener;
import uk.co.dralaza.mobile.components.events.RequiredStatusListener;
import uk.co.dralaza.mobile.components.events.UserEditableStatusListener;

/**
 * Differs from DropdownPeer only by also extending ItemListListener, so its implementations must
 * handle item-list events as well.
 */
public interface LinkedDropdownPeer extends ObservableDataListener, ItemListListener, RequiredStatusListener, UserEditableStatusListener, ComponentPeer {
    
}
