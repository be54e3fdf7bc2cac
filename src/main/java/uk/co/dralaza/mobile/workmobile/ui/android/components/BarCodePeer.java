/*
 * Shows a scan button and a text view with the scanned value for a barcode field. A tap outside
 * the sent folder, with a camera available, registers a one-shot ResultListener, starts
 * BarcodeScannerActivity and disables the button. The listener re-enables the button and, on
 * success, passes the scanner's result string to the model. The icon follows model.isDataCaptured
 * and the text follows model.getDataDisplayString. getContainer builds the views lazily, so they
 * are recreated after disposePeer.
 */
package uk.co.dralaza.mobile.workmobile.ui.android.components;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.TextView;

import uk.co.dralaza.mobile.android.utils.CameraUtils;
import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.components.BarcodeModel;
import uk.co.dralaza.mobile.ui.MainMenuScreen;
import uk.co.dralaza.mobile.ui.TextHelper;
import uk.co.dralaza.mobile.ui.components.BarcodePeer;
import uk.co.dralaza.mobile.workmobile.android.ActivityResultListener;
import uk.co.dralaza.mobile.workmobile.android.ApplicationWrapper;
import uk.co.dralaza.mobile.workmobile.android.R;
import uk.co.dralaza.mobile.workmobile.android.barcode.BarcodeScannerActivity;
import uk.co.dralaza.mobile.workmobile.evaluator.DataType;

public final class BarCodePeer extends AndroidComponentPeer implements BarcodePeer {
  private ImageButton buttonPeer;
  private TextView valuePeer;
  private ComponentContainer container;
  private final BarcodeModel model;
  
  public BarCodePeer(BarcodeModel model, ApplicationWrapper app) {
    super(app);
    this.model = model;
  }
  
  /**
   * Non-cancelable notice shown instead of scanning when no camera is present; OK only closes it.
   */
  private void createNoCameraAlert() {
    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
    alertDialogBuilder.setMessage(Application.getText("APP_CAMERA_NOT_AVAILABLE"));
    alertDialogBuilder.setCancelable(false);
    alertDialogBuilder.setPositiveButton(Application.getText("COMMON_OK"), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
      }
    });
    
    AlertDialog alertDialog = alertDialogBuilder.create();
    alertDialog.show();
  }
  
  @Override
  public void createPeer() {
    if (container == null) {
      container = new ComponentContainer(model.getCaption());
      buttonPeer = new ImageButton(getActivity());
      buttonPeer.setOnClickListener(new ButtonListener());
      container.addPeerView(buttonPeer);
      
      container.setControlDecoration(buttonPeer, R.drawable.rounded_button);
      
      valuePeer = new TextView(getActivity());
      valuePeer.setTextAppearance(getActivity(), R.style.WorkMobileText_Bold);
      // Placeholder text with empty data, replaced by onObservableDataChanged below.
      valuePeer.setText(TextHelper.formatMessage(Application.getText("COMMON_BARCODE_RESULT_DATA"), ""));
      container.addPeerView(valuePeer);
      container.setControlDecoration(valuePeer, R.drawable.rounded_edittext);
      
      // These run after the views exist because each one does nothing while its view is null.
      onHiddenChanged(model.isHidden());
      onObservableDataChanged(model.getObservableData());
      onUserEditableChanged(model.isUserEditable());
      onButtonTextChanged(model.getButtonText());
      
      DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
      int maxHeightInPX = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, displayMetrics);
      int paddingInPX = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, displayMetrics);
      buttonPeer.setPadding(paddingInPX, paddingInPX, paddingInPX, paddingInPX);
      
      buttonPeer.setAdjustViewBounds(true);
      buttonPeer.setMaxHeight(maxHeightInPX);
    }
  }
  
  @Override
  public void disposePeer() {
    buttonPeer = null;
    valuePeer = null;
    container = null;
  }
  
  @Override
  public ComponentContainer getContainer() {
    // Lazy build; createPeer does nothing once container exists.
    createPeer();
    return container;
  }
  
  @Override
  public void onButtonTextChanged(String newText) {
    if (buttonPeer != null) {
      if (model.isDataCaptured()) {
        buttonPeer.setImageResource(R.drawable.active_barcode_button_selector);
      } else {
        buttonPeer.setImageResource(R.drawable.barcode_button_selector);
      }
    }
  }
  
  @Override
  public void onObservableDataChanged(DataType newData) {
    if ((buttonPeer != null) && (valuePeer != null)) {
      valuePeer.setText(model.getDataDisplayString());
    }
  }

  @Override
  public void onRequiredChanged(boolean required) {
    if (container != null) {
      container.setCaption(model.getCaption());
    }
  }
  
  @Override
  public void onUserEditableChanged(boolean userEditable) {
    if (buttonPeer != null) {
      buttonPeer.setEnabled(userEditable);
    }
  }
  
  private class ButtonListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      try {
        InputMethodManager imm = (InputMethodManager)ApplicationWrapper.instance.getMainActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(ApplicationWrapper.instance.getMainActivity().getCurrentFocus().getWindowToken(), 0);
      } catch (Exception e) {
      
      }
      if (MainMenuScreen.inSentFolder()) {
        
        // No scanning in the sent folder
        
      } else {
        buttonPeer.setFocusableInTouchMode(true);
        buttonPeer.requestFocus();
        buttonPeer.setFocusableInTouchMode(false);
        if (CameraUtils.isCameraAvailable()) {
          // Registered before launch; each tap adds a new listener, which removes itself on its
          // first callback.
          getAppWrapper().addActivityResultListener(new ResultListener());
          
          Intent intent = new Intent(getActivity(), BarcodeScannerActivity.class);
          getActivity().startActivityForResult(intent, 0);
          // Disabled so a second tap cannot start another scan until the result returns.
          buttonPeer.setEnabled(false);
        } else {
          createNoCameraAlert();
        }
      }
    }
  }
  
  private class ResultListener implements ActivityResultListener {
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Handles any request code and removes itself first, so it runs once.
      getAppWrapper().removeActivityResultListener(this);
      // The button is null if the peer was disposed while scanning.
      if (buttonPeer != null) {
        buttonPeer.setEnabled(true);
      }
      // Cancelled or failed scans only re-enable the button; the value is read from the extra
      // keyed by the scanner's class name.
      if (resultCode == Activity.RESULT_OK) {
        model.onUserDataEntered(data.getExtras().getString("uk.co.dralaza.mobile.workmobile.android.barcode.BarcodeScannerActivity.Result"));
      }
    }
  }
}
