/*
 * Combines media-data, button-text and required-status listening with ComponentPeer's
 * create/dispose lifecycle.
 */
package uk.co.dralaza.mobile.ui.components;

import uk.co.dralaza.mobile.components.events.ButtonTextListener;
import uk.co.dralaza.mobile.components.events.MediaDataListener;
import uk.co.dralaza.mobile.components.events.RequiredStatusListener;

/**
 * Same interfaces as ChooseFilePeer, but without a getButtonText method.
 */
public interface PhotoPeer extends MediaDataListener, ButtonTextListener, RequiredStatusListener, ComponentPeer {
    
}
