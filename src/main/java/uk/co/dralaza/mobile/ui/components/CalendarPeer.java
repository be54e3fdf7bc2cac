/*
 * Combines observable-data and user-editable-status listening with ComponentPeer's lifecycle,
 * without RequiredStatusListener.
 */
package uk.co.dralaza.mobile.ui.components;

import uk.co.dralaza.mobile.components.events.ObservableDataListener;
import uk.co.dralaza.mobile.components.events.UserEditableStatusListener;

public interface CalendarPeer extends ObservableDataListener, UserEditableStatusListener, ComponentPeer {

}
