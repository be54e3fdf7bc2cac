/*
 * Combines button-text and required-status listening with ComponentPeer's create/dispose
 * lifecycle.
 */
package uk.co.dralaza.mobile.ui.components;

import uk.co.dralaza.mobile.components.events.ButtonTextListener;
import uk.co.dralaza.mobile.components.events.RequiredStatusListener;

public interface ClassicSubformPeer extends ButtonTextListener, RequiredStatusListener, ComponentPeer {
}
