/*
 * Combines media-data, button-text, required-status and user-editable-status listening with
 * ComponentPeer's lifecycle, and adds one getter.
 */
package uk.co.dralaza.mobile.ui.components;

import uk.co.dralaza.mobile.components.events.ButtonTextListener;
import uk.co.dralaza.mobile.components.events.MediaDataListener;
import uk.co.dralaza.mobile.components.events.RequiredStatusListener;
import uk.co.dralaza.mobile.components.events.UserEditableStatusListener;

public interface AudioPeer extends MediaDataListener, ButtonTextListener, RequiredStatusListener, ComponentPeer, UserEditableStatusListener {
    /**
     * Returns the button text held by the implementing class.
     */
    public String getButtonText();
}
