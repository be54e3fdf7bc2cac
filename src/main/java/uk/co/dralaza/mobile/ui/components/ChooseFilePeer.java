/*
 * Combines media-data, button-text and required-status listening with ComponentPeer's lifecycle
 * and adds a button-text getter.
 */
package uk.co.dralaza.mobile.ui.components;

import uk.co.dralaza.mobile.components.events.ButtonTextListener;
import uk.co.dralaza.mobile.components.events.MediaDataListener;
import uk.co.dralaza.mobile.components.events.RequiredStatusListener;

public interface ChooseFilePeer extends MediaDataListener, ButtonTextListener, RequiredStatusListener, ComponentPeer {
    /**
     * Returns the button text held by the implementing class.
     */
    public String getButtonText();
}
