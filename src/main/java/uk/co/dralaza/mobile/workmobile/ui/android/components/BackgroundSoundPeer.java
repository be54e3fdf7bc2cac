/*
 * Supplies a hidden, view-less container for a background sound component. getContainer calls
 * createPeer first, so it never returns null; after disposePeer drops the container, the next call
 * builds a new hidden one.
 */
package uk.co.dralaza.mobile.workmobile.ui.android.components;

import uk.co.dralaza.mobile.components.ComponentModel;
import uk.co.dralaza.mobile.workmobile.android.ApplicationWrapper;

public final class BackgroundSoundPeer extends AndroidComponentPeer implements uk.co.dralaza.mobile.ui.components.BackgroundSoundPeer {
  
  private final ComponentModel model;
  private AndroidComponentPeer.ComponentContainer container;
  

  public BackgroundSoundPeer(ComponentModel model, ApplicationWrapper app) {
    super(app);
    this.model = model;
  }
  
  @Override
  public void createPeer() {
    if (container == null) {
      container = new ComponentContainer();
      container.setHidden(true);
    }
  }
  
  @Override
  public void disposePeer() {
    container = null;
  }
  
  @Override
  protected ComponentContainer getContainer() {
    createPeer();
    
    return container;
  }

  public void onUserEditableChanged(boolean userEditable) {
    // Nothing to do
  }
}
