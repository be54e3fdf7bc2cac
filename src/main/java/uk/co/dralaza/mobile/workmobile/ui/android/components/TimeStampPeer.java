/*
 * Shows a timestamp field as an image button with a text label below it in a ComponentContainer.
 * Pressing the button, unless the sent folder is open, hides the keyboard and opens a dialog. If
 * no timestamp has been captured yet, the dialog offers Yes and No; Yes makes the model capture
 * one and refreshes the button and label. If one has been captured already, the dialog only shows
 * the prompt with a single dismiss button. onButtonTextChanged switches the button image and label
 * text to match the model's captured state.
 */
package uk.co.dralaza.mobile.workmobile.ui.android.components;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.TextView;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.components.TimeStampModel;
import uk.co.dralaza.mobile.ui.MainMenuScreen;
import uk.co.dralaza.mobile.workmobile.android.ApplicationWrapper;
import uk.co.dralaza.mobile.workmobile.android.R;

public class TimeStampPeer extends AndroidComponentPeer
    implements uk.co.dralaza.mobile.ui.components.TimeStampPeer {

  private final TimeStampModel model;
  private ComponentContainer container;
  private ImageButton peerButton;
  private TextView peerDataLabel;

  private static final String DESIGNER_NAME_BUTTON_TS = "Photo";
  private static final String DESIGNER_NAME_CAPTION_TS = "Caption";
  private static final String DESIGNER_NAME_CONTAINER = "c_Photo";

  public TimeStampPeer(TimeStampModel model, ApplicationWrapper activity) {
    super(activity);
    this.model = model;
  }

  public void createPeer() {
    if (container != null)
      return;

    container = new ComponentContainer(model.getCaption());

    peerButton = new ImageButton(getActivity());
    peerButton.setOnClickListener(new ButtonListener());
    container.addPeerView(peerButton);
    onHiddenChanged(model.isHidden());

    peerDataLabel = new TextView(getActivity());
    container.addPeerView(peerDataLabel);
    onButtonTextChanged(model.getButtonText());

    DisplayMetrics dm = getActivity().getResources().getDisplayMetrics();

    int iconHeightDIP = 60;
    int iconPaddingDIP = 10;

    // Converts the 60 dip icon height and 10 dip padding to pixels for this screen. For example, a
    // density of 2.0 gives a 120 px maximum height and 20 px padding.
    int heightPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
        iconHeightDIP, dm);
    int paddingPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
        iconPaddingDIP, dm);
    peerButton.setPadding(paddingPixels, paddingPixels, paddingPixels, paddingPixels);
    // Adjusting view bounds lets setMaxHeight scale the image down while keeping its aspect ratio.
    peerButton.setAdjustViewBounds(true);
    peerButton.setMaxHeight(heightPixels);
    container.setControlDecoration(peerButton, R.drawable.rounded_button);
    container.setControlDecoration(peerDataLabel, R.drawable.rounded_edittext);
  }

  public void disposePeer() {
    container = null;
    peerButton = null;
  }

  public void onUserEditableChanged(boolean editable) {
  }

  /**
   * Unlike createPeer's other callers, this does not build the peer. It returns null until
   * createPeer has run.
   */
  public ComponentContainer getContainer() {
    return container;
  }

  private class ButtonListener implements View.OnClickListener {

    public void onClick(View v) {

      if (MainMenuScreen.inSentFolder())
        return;

      try {
        InputMethodManager imm =
            (InputMethodManager) ApplicationWrapper.instance.getMainActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(
            ApplicationWrapper.instance.getMainActivity().getCurrentFocus().getWindowToken(), 0);
      } catch (Exception ex) {
      }

      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

      // When a timestamp already exists, the only button is a negative one labelled with the
      // COMMON_OK text, so it just closes the dialog. Otherwise the same negative slot shows
      // COMMON_NO and a Yes button is added that captures.
      String buttonLogic = "COMMON_OK";
      if (model.isCaptured()) {
        builder.setMessage(Application.getText("APP_TIMESTAMP_PROMPT"));
      } else {
        buttonLogic = "COMMON_NO";
        builder.setMessage(
            Application.getText("APP_TIMESTAMP_PROMPT") + " " + Application.getText("APP_TIMESTAMP_SURE"));
        builder.setPositiveButton(Application.getText("COMMON_YES"), dialogClickListener);
      }
      builder.setNegativeButton(Application.getText(buttonLogic), dialogClickListener);

      builder.show();
    }
  }

  DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
    public void onClick(DialogInterface dialog, int which) {
      switch (which) {
        case DialogInterface.BUTTON_POSITIVE:
          model.capture();
          onButtonTextChanged(model.getButtonText());
          break;

        // Both the single OK button and the No button are negative buttons, so either one just
        // cancels the dialog.
        case DialogInterface.BUTTON_NEGATIVE:
          dialog.cancel();
          break;
      }
    }
  };

  /**
   * The text argument is not read. The label is filled from model.getButtonText() when a timestamp
   * is captured and is cleared otherwise. It returns early if called before createPeer has made
   * the button.
   */
  public void onButtonTextChanged(String text) {

    if (peerButton == null) return;

    if (model.isCaptured()) {
      peerButton.setImageResource(R.drawable.active_timestamp_button_selector);
      peerDataLabel.setText(model.getButtonText());
    } else {
      peerButton.setImageResource(R.drawable.timestamp_button_selector);
      peerDataLabel.setText("");
    }
  }
  
  /**
   * Reloads the caption from the model, since it may change with the required state. Does nothing
   * before the peer is built.
   */
  public void onRequiredChanged(boolean b) {
    if (container != null) {
      container.setCaption(model.getCaption());
    }
  }

}
