package uk.co.dralaza.mobile.components;

import java.util.Enumeration;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.collections.Vector;
import uk.co.dralaza.mobile.components.events.ButtonTextListener;
import uk.co.dralaza.mobile.components.events.DataEntryStringListener;
import uk.co.dralaza.mobile.components.events.MediaDataListener;
import uk.co.dralaza.mobile.dataaccess.DateTime;
import uk.co.dralaza.mobile.dataaccess.Guid;
import uk.co.dralaza.mobile.ui.MediaData;
import uk.co.dralaza.mobile.ui.components.ComponentPeer;
import uk.co.dralaza.mobile.utils.Strings;
import uk.co.dralaza.mobile.workmobile.WMSyncManager;
import uk.co.dralaza.mobile.workmobile.WorkMobile;
import uk.co.dralaza.mobile.workmobile.evaluator.Logical;

public class SignatureModel extends DataComponentModel implements VectorDataComponent,
                                                        ComponentWithHiddenProperty, MutableMediaComponent,
                                                        MediaProducerComponent, ComponentWithButton,
                                                        DataEntryStringListener, JsVisibleComponent
{
  public static final int ID = 9;

  protected final Vector/*<ButtonTextListener>*/ buttonTextListeners = new Vector();

  /**
   * Raw value string; isDataCaptured looks for a ':' in it.
   */
  private String data = null;

  String defaultMuid = null;
  
  /**
   * Helper managing the media data of this component.
   */
  private final MediaComponentHelper mcHelper = new MediaComponentHelper(this);

  public SignatureModel(ComponentDefinition def) {
    super(def);

    TYPE_ID = ID;
    defaultMuid = def.getString("MUID");
    // Not cleared during a sync, so any synced state is kept.
    if (!WMSyncManager.isSyncing()) {
      clearValue();
    }          
  }

  @Override
  public void addButtonTextListener(ButtonTextListener btl) {
    if (!buttonTextListeners.contains(btl)) {
      buttonTextListeners.addElement(btl);
    }
  }

  @Override
  public void addMediaDataListener(MediaDataListener mdl) {
  }

  @Override
  protected void clearValue() {
    data = "";
    storeData(new Logical(false));
    // If this runs from the superclass constructor, mcHelper is still null, since field
    // initialisers run after super() returns.
    if(mcHelper != null) {
      mcHelper.clearData(); // Even though the capture methods will create the media data lazily,
      // this component may well have had work and data associated with it that is no longer required.
      // for now, just clear up the media data and ensure we flush out every other bit of data.
    }
  }

  /**
   * Gets the base text to be applied to the signature button, depending on whether a signature was captured.
   * @return the text to present.
   */
  @Override
  public String getButtonText() {
    return Application.getText(isDataCaptured() ? "COMMON_SIGNATURE_TAKEN" : "COMMON_SIGNATURE_TAKE");
  }

  @Override
  public String getData() {
    return data;
  }

  @Override
  public String getDefaultMuid() {
    return defaultMuid;
  }  
  
  /**
   * Gets the captured media encoded as Base64, or {@code null} if there is none.
   */
  @Override
  public String getJsValue() {
    MediaData md = mcHelper.getMediaData();
    if (md != null) {
      byte[] data = md.getData();
      if (data != null) {
        return Application.encodeBase64(data);
      }
    }

    return null;
  }

  /**
   * Gets the media component helper that will be used to drive this component.
   * @return the media helper.
   */
  public MediaComponentHelper getMcHelper() {
    return mcHelper;
  }

  @Override
  public MediaData getMediaData() {
    return mcHelper.getMediaData();
  }

  /**
   * Gets the media universal identifier that refers to the media data this component
   * contains. There might not actually be any data associated with this identifier
   * however; that will only be known after explicitly querying 
   * {@link #getMediaData()}. 
   * @return the media UID for this component; may be {@code null}.
   */
  @Override
  public String getMuid() {
    // On the old WP8 architecture the raw data string serves as the MUID.
    return ((WorkMobile.isCn1WP8) && (WorkMobile.wpOldArch)) ? getData() : mcHelper.getMuid();
  }

  @Override
  public final Class getReturnedDataType() {
    return Logical.class;
  }

  @Override
  public final String getReturnedDataTypeString() {
    return "logical";
  }
  
  /**
   * Determines whether the signature component has data captured.
   * @return {@code true} if it has data captured, otherwise {@code false}.
   */
  @Override
  public final boolean isDataCaptured() {
    // A null value, or one without ':', counts as not captured.
    return (data != null) &&(data.indexOf(':') != -1);
  }

  /**
   * Gets whether media data has been explicitly assigned to this media consuming
   * component. Note that the component may still have an associated media UID
   * but the data may be still a work in progress, in which case this method
   * would still return {@code false}.
   *
   * @return {@code true} if media data has been assigned to this component, otherwise {@code false}.
   */
  @Override
  public boolean isMediaDataAssigned() {
    return mcHelper.isDataAssigned();
  }


  /**
   * Notifies the button text listeners when the assigned state of the media data has changed.
   *
   * @param mediaData the media data.
   * @param lastAssigned whether media data was assigned before the change.
   */
  public void mediaDataChanged(final MediaData mediaData, boolean lastAssigned) {
    
    // Listeners are told only when the assigned state flips. The text is built on the calling
    // thread, then delivered on the UI thread.
    if ((isMediaDataAssigned() != lastAssigned)) { 
     final String btnText = getButtonText();

      Application.getDisplayManager().runUITask(new Runnable() {
        @Override
        public void run() {
          Enumeration en = buttonTextListeners.elements();
          while (en.hasMoreElements()) {
            ((ButtonTextListener)en.nextElement()).onButtonTextChanged(btnText);
          }
        }
      });
    }

  }

  @Override
  public void onButtonTriggered() {
    throw new IllegalStateException("Not yet implemented for Signature controls.");
  }

  @Override
  public final void onUserDataEntered(String newValue) {
    setData(newValue);
  }

  @Override
  public void removeButtonTextListener(ButtonTextListener btl) {
    buttonTextListeners.removeElement(btl);
  }

  @Override
  public void removeMediaDataListener(MediaDataListener mdl) {
  }

  @Override
  protected void setData(String newValue) {
    super.setData(newValue);
    getButtonText();
    // data must be set before applyData, because getMuid may return getData().
    data = newValue;

    // The stored value is whether the media manager holds data for the MUID, not newValue itself.
    applyData(new Logical(WorkMobile.getApplication().getMediaManager().hasData(getMuid())), new ObservableComponent.ValueChangedArgs(this));

    // Unlike mediaDataChanged, this always notifies the listeners.
    final String bStr = getButtonText();
    Application.getDisplayManager().runUITask(new Runnable() {
      @Override
      public void run() {
        Enumeration en = buttonTextListeners.elements();
        while (en.hasMoreElements()) {
          ((ButtonTextListener)en.nextElement()).onButtonTextChanged(bStr);
        }
      }
    });
  }

  /**
   * Sets the media data associated with this component.
   * @param md the media object.
   */
  @Override
  public void setMediaData(MediaData md) {
    // Read before the change so mediaDataChanged can detect a flip.
    boolean lastAssigned = isMediaDataAssigned();
    mcHelper.setMediaData(md);
    mediaDataChanged(md, lastAssigned);
  }

  /**
   * Sets the universal identifier that represents the actual media data for this component.
   * The data will be retrieved from the Media Manager for the purposes of display.
   * @param muid the media identifier.
   */
  @Override
  public void setMuid(String muid) {
    boolean lastAssigned = isMediaDataAssigned();
    mcHelper.setMuid(muid);
    mediaDataChanged(mcHelper.getMediaData(), lastAssigned);
    // Media not yet tied to a form field (-1) is given this component's id and saved.
    if ((this.mcHelper != null) && (this.mcHelper.getMediaData() != null) && (this.mcHelper.getMediaData().getFormFieldId() == -1)) {
      this.mcHelper.getMediaData().setFormFieldId(getIdInt());
      this.mcHelper.saveMediaDataDirect();
    }

    // A numeric media ID may be passed instead of a MUID; if so, save the
    // media data again under a newly generated file name
    if (muid != null && muid.length() > 0) {
      boolean doSign = false;
      int lookupVal = 0;
      try {
        
        // On iOS, a MUID containing ".jpg" is kept as a name. Other MUIDs must be all ASCII
        // digits, so "-5" or "a1" are skipped. Elsewhere any parse failure, including overflow,
        // leaves doSign false.
        if (WorkMobile.isCn1IOS) {
          if (muid.indexOf(".jpg") != -1) {
            doSign = false;
          } else {
            boolean bailout = false;
            for (int x = 0; x < muid.length(); x++) {
              char c = muid.charAt(x);
              if (((c < '0') || (c > '9'))) {
                bailout = true;
                break;
              }
            }
            
            if (bailout) {
              // we couldnt even use the string as a number anyway!
              doSign = false;
            } else {
              lookupVal = Integer.parseInt(muid);
              doSign = true;              
            }
          }
        } else {
          lookupVal = Integer.parseInt(muid);
          doSign = true;
        }
        
      } catch(Exception e) {
      }
      
      if (doSign) {
        // Only a positive numeric id causes a re-save.
        if (lookupVal > 0) {
          if ((mcHelper != null) && (mcHelper.getMediaData() != null)) {
            byte[] oreo = mcHelper.getMediaData().getData();
        
            // Spaces become underscores, then only ASCII letters, digits and underscores are kept.
            // For example, "Jo Smith!" gives "Jo_Smith", and the file name becomes "Jo_Smith" +
            // timestamp + "_" + guid + "_" + component id + ".jpg".
            String uname = Strings.replaceAll(WorkMobile.getApplication().getUsername(), " ", "_");
            String uname2 = "";
            for (int i = 0; i < uname.length(); i++) {
              char c = uname.charAt(i);
              if (c != '_' &&
                  !Character.isDigit(c) && !(c >= 'a' && c <= 'z') &&
                  !(c >= 'A' && c <= 'Z')) {
              } else {
                uname2 +=c;
              }
            }
          
            updateMediaData(oreo, uname2 + DateTime.getMediaFileTimeStamp() + "_" + new Guid() + "_" + getId() + ".jpg");
            mcHelper.saveMediaDataDirect();
          }
        }
      }
    }

    // A verification failure is only logged; the MUID stays set.
    if ((this.getMuid() != null) && (this.getMuid().length() > 0)) {
      // Now we need to verify that the data has saved against the
      // Generated SCRIPT/FORM ID and MUID
      try {
        // can fail to find-save for many reasons :/
        mcHelper.verifyMediaData();
      } catch (Exception ee) {
        Application.log(1000," There appears to have been a problem saving this signature!!!!");
      }
    }
  }

  @Override
  public void setNativePeer(ComponentPeer nativePeer) {
    super.setNativePeer(nativePeer);
    if (nativePeer instanceof ButtonTextListener) {
      addButtonTextListener((ButtonTextListener)nativePeer);
    }
  }

  @Override
  public boolean trySetValue(String value) {
    // Values can never be set by text on this component.
    return false;
  }


  /**
   * Associates the provided captured data with this media component via explicit update of the media UID.
   *
   * @param mediaData the data to be used to initialise the Component's Media Data Reference
   * @param fileNamePrefix the file name to apply.
   */
  public void updateMediaData(byte[] mediaData, String fileNamePrefix) {
    boolean lastAssigned = isMediaDataAssigned();
    mcHelper.updateMediaData(mediaData, "1", fileNamePrefix);
    applyData(new Logical(WorkMobile.getApplication().getMediaManager().hasData(getMuid())), new ObservableComponent.ValueChangedArgs(this));

    mediaDataChanged(mcHelper.getMediaData(), lastAssigned);
  }

  /**
   * Verifies the saved media data of the signature.
   * @return {@code false} if the verification failed, otherwise {@code true}.
   */
  public boolean verifyMediaData() {
    // With no MUID there is nothing to verify, so the result is true.
    if ((this.getMuid() != null) && (this.getMuid().length() > 0)) {
    // Now we need to verify that the data has saved against the
    // Generated SCRIPT/FORM ID and MUID
    try {
      // can fail to find-save for many reasons :/
      mcHelper.verifyMediaData();
        return true;
    } catch (Exception ee) {
        return false;
      }
    }
    return true;
  }

}
