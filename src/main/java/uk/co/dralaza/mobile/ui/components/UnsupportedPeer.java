/*
 * Adds only required-status listening to ComponentPeer's create/dispose lifecycle.
 */
package uk.co.dralaza.mobile.ui.components;

import uk.co.dralaza.mobile.components.events.RequiredStatusListener;

public interface UnsupportedPeer extends RequiredStatusListener, ComponentPeer {

}
