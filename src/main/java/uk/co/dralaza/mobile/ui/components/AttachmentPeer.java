/*
 * Combines media-data and button-text listening with ComponentPeer's create/dispose lifecycle and
 * hidden-status events.
 */
package uk.co.dralaza.mobile.ui.components;

import uk.co.dralaza.mobile.components.events.ButtonTextListener;
import uk.co.dralaza.mobile.components.events.MediaDataListener;

public interface AttachmentPeer extends MediaDataListener, ButtonTextListener, ComponentPeer {
    // No additional methods or behavior.
}
