/*
 * Adds only button-text listening to ComponentPeer's create/dispose lifecycle.
 */
package uk.co.dralaza.mobile.ui.components;

import uk.co.dralaza.mobile.components.events.ButtonTextListener;

public interface PhoneCallPeer extends ButtonTextListener, ComponentPeer {
    
}
