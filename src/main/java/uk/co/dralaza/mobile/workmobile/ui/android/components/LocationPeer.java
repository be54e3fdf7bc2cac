/*
 * Builds and keeps in step the Android view for a location field: a container holding an image
 * button and a text label, both fed from a LocationModel. createPeer builds the views once and
 * then pushes the model's current state through the on...Changed callbacks. Each callback does
 * nothing while its view is null, so calling it before creation or after disposePeer has no
 * effect. A button click that is not blocked by the sent folder first checks permission. It then
 * opens LocationActivity with the model's data and registers a one-shot ResultListener, which
 * parses the returned JSON into the model and refreshes the button icon.
 */
package uk.co.dralaza.mobile.workmobile.ui.android.components;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.TextView;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.components.LocationModel;
import uk.co.dralaza.mobile.location.LocationInformation;
import uk.co.dralaza.mobile.ui.MainMenuScreen;
import uk.co.dralaza.mobile.workmobile.android.ActivityResultListener;
import uk.co.dralaza.mobile.workmobile.android.ApplicationWrapper;
import uk.co.dralaza.mobile.workmobile.android.PermissionManager;
import uk.co.dralaza.mobile.workmobile.android.R;
import uk.co.dralaza.mobile.workmobile.evaluator.DataType;
import uk.co.dralaza.mobile.workmobile.evaluator.MapParseException;
import uk.co.dralaza.mobile.workmobile.ui.location.android.LocationActivity;

public final class LocationPeer extends AndroidComponentPeer implements uk.co.dralaza.mobile.ui.components.LocationPeer
{

    private final LocationModel model;

    private ComponentContainer container;

    private ImageButton peerButton;

    private TextView peerDataLabel;

    /**
     * Package-private; each click asks it afresh, so a permission granted between clicks is picked
     * up on the next click.
     */
    PermissionManager permissionManager = new PermissionManager();

    public LocationPeer(LocationModel model, ApplicationWrapper appWrapper)
    {
        super(appWrapper);
        this.model = model;

    }

    @Override
    public void createPeer()
    {
        // Repeated calls keep the existing views; disposePeer sets container back to null, so the
        // next call builds a fresh set.
        if (container == null)
        {
            container = new ComponentContainer(model.getCaption());
            peerButton = new ImageButton(getActivity());
            peerButton.setOnClickListener(new PeerListener());
            container.addPeerView(peerButton);
            container.setControlDecoration(peerButton, R.drawable.rounded_button);
            peerDataLabel = new TextView(getActivity());
            peerDataLabel.setTextAppearance(getActivity(), R.style.WorkMobileText);
            container.addPeerView(peerDataLabel);
            container.setControlDecoration(peerDataLabel, R.drawable.rounded_edittext);

            // These must run after the views exist, since each callback skips its work while its
            // view is still null.
            onHiddenChanged(model.isHidden());
            onButtonTextChanged(model.getButtonText());
            onUserEditableChanged(model.isUserEditable());
            onObservableDataChanged(model.getObservableData());

            //Limit Image Button height to 60dp
            DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
            // Converts 60dp to pixels with the screen density, so a density of 2.0 gives 120
            // pixels; the float result is truncated by the cast.
            int higth = (int)
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, displayMetrics);

            int padding = (int)
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, displayMetrics);
            peerButton.setPadding(padding, padding, padding, padding);

            // Android only honours setMaxHeight on an ImageView when adjustViewBounds is true, so
            // this line is what makes the height cap work.
            peerButton.setAdjustViewBounds(true);
            peerButton.setMaxHeight(higth);
        }
    }

    @Override
    public void disposePeer()
    {
        // Only the references are dropped; the views are not detached from any parent here.
        container = null;
        peerButton = null;
        peerDataLabel = null;
    }

    @Override
    public ComponentContainer getContainer()
    {
        return container;
    }

    @Override
    public void onButtonTextChanged(String newText)
    {
        if (peerButton != null)
        {
            if (model.locationCaptured() == true)
            {
                peerButton.setImageResource(R.drawable.active_location_button_selector);
            }
            else
            {
                peerButton.setImageResource(R.drawable.location_button_selector);
            }

        }
    }

    @Override
    public void onObservableDataChanged(DataType newData)
    {
        // newData is ignored; the label text is read back from the model each time.
        if (peerDataLabel != null)
        {
            peerDataLabel.setText(model.getDataLabelText());
        }
    }

    @Override
    public void onRequiredChanged(boolean required)
    {
        // The required flag is not used directly; the caption is read again from the model.
        if (container != null)
        {
            container.setCaption(model.getCaption());
        }
    }

    @Override
    public void onUserEditableChanged(boolean editable)
    {
        if (peerButton != null)
        {
            peerButton.setEnabled(editable);
        }
    }

    private class PeerListener implements View.OnClickListener
    {

        @Override
        public void onClick(View v)
        {
            // Clicks do nothing while the sent folder is shown.
            if (MainMenuScreen.inSentFolder())
            {
                return;
            }

            // Hiding the keyboard is best effort: any exception, for example when no view has
            // focus and getCurrentFocus returns null, is swallowed so the click still goes on.
            try
            {
                InputMethodManager inputManager = (InputMethodManager) ApplicationWrapper.instance.getMainActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(ApplicationWrapper.instance.getMainActivity().getCurrentFocus().getWindowToken(), 0);
            }
            catch (Exception e)
            {
            }

            if (v == peerButton)
            {
                // Making the button briefly focusable lets it take focus away from any text field,
                // after which it becomes non-focusable again.
                peerButton.setFocusableInTouchMode(true);
                peerButton.requestFocus();
                peerButton.setFocusableInTouchMode(false);

                // Without permission the app only requests it and does not start the activity, so
                // the user has to tap again once permission is granted.
                if (permissionManager.userHasPermission(getActivity()))
                {
                    Intent locationIntent = new Intent(getActivity(), LocationActivity.class);
                    locationIntent.putExtra("uk.co.dralaza.mobile.workmobile.android.LocationActivity.data", model.getData());
                    // The listener is added before the activity starts so that it is in place when
                    // the result comes back.
                    getAppWrapper().addActivityResultListener(new ResultListener());
                    // Request code 1 must match the check in ResultListener.onActivityResult.
                    getActivity().startActivityForResult(locationIntent, 1);
                }
                else
                {
                    permissionManager.requestPermission(getActivity());
                }
            }
        }

    }

    private class ResultListener implements ActivityResultListener
    {
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data)
        {
            // The listener removes itself on every callback, including a cancelled result or
            // another request code, so each click leaves no stale listener behind.
            getAppWrapper().removeActivityResultListener(this);
            // Data is read only for request code 1 with RESULT_OK; a cancelled capture leaves the
            // model unchanged.
            if ((requestCode == 1) && (resultCode == Activity.RESULT_OK))
            {
                String jsonData = data.getStringExtra("uk.co.dralaza.mobile.workmobile.android.LocationActivity.data");
                try
                {
                    LocationInformation locationInfo = LocationModel.deserializeLocation(jsonData);
                    model.onUserDataEntered(locationInfo);
                    onButtonTextChanged(model.getButtonText());
                }
                catch (IllegalArgumentException | MapParseException ex)
                {
                    // When parsing fails, the raw string is logged with code 900 and the model and
                    // icon are left as they were.
                    Application.log(900, "LocationPeer failed to parse location data: \"" + jsonData + "\"", ex);
                }
            }
        }
    }
}
