package uk.co.dralaza.mobile.workmobile.ui.android.components;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.text.method.DigitsKeyListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.components.NumberBoxModel;
import uk.co.dralaza.mobile.ui.DisplayManager;
import uk.co.dralaza.mobile.ui.TextHelper;
import uk.co.dralaza.mobile.workmobile.android.ApplicationWrapper;
import uk.co.dralaza.mobile.workmobile.android.R;
import uk.co.dralaza.mobile.workmobile.evaluator.DataType;

/**
 * A component number box peer
 */
public final class NumberBoxPeer extends AndroidComponentPeer implements uk.co.dralaza.mobile.ui.components.NumberBoxPeer
{	
	
	/** The platform specific peer for the UI components */
	private EditText peer;
	
	/** The container for the number box */
	private ComponentContainer container;

	/** The input listener for the number box content */
	private TextFieldListener peerListener;
	
	/** The model for the number box */
	private final NumberBoxModel model;

	/**
	 * Creates a new NumberBoxPeer
	 */
	public NumberBoxPeer(NumberBoxModel model, ApplicationWrapper app)
	{
		super(app);
		this.model = model;
	}
	
	@SuppressLint("NewApi")
	@Override
	public void createPeer()
	{
		// if a peer already exists, do nothing 
		if (container == null)
		{
	    	// The container doubles as the created flag: getContainer calls createPeer every time
	    	// and relies on this check to build the views only once.
	    	container = new ComponentContainer(model.getCaption());
		    
		    peer = new EditText(getActivity());
		    peer.setTypeface(null, Typeface.NORMAL);
		    peer.setFilters(new InputFilter[] { new InputFilter.LengthFilter(model.getMaxSize()) });
		    // Accepts a leading minus sign and a decimal point as well as digits.
		    peer.setKeyListener(new DigitsKeyListener(true, true));
		    if (!model.isReadOnly())
		    {
		    	container.setControlDecoration(peer, R.drawable.rounded_edittext);
		    }
		    else
		    {
		    	container.setControlDecoration(peer, R.drawable.rounded_edittext_readonly);
		    }
		    container.addPeerView(peer);
	
		    // The listener must exist before onObservableDataChanged below, which only writes the
		    // model value into the field when peerListener is non-null.
		    peerListener = new TextFieldListener(peer, model.getForm(), new PeerListenerAction());	
		    
		    // Pushes the model's current hidden, data and editable state into the freshly built
		    // views.
		    onHiddenChanged(model.isHidden());
		    onObservableDataChanged(model.getObservableData());
		    onUserEditableChanged(model.isUserEditable());
		}
	}
	
	/**
	 * Dispose of this peer
	 */
	@Override
	public void disposePeer()
	{
		try {
			// Hiding the keyboard is best effort; any failure, such as no focused view, is
			// swallowed so disposal still completes.
			if (!DisplayManager.getUltimateBlockKeyboard())
			{
				InputMethodManager imm = (InputMethodManager)ApplicationWrapper.instance.getMainActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(ApplicationWrapper.instance.getMainActivity().getCurrentFocus().getWindowToken(), 0);	 	
			}
		} catch (Exception e) {}
		
		// Detached first so the listener stops reacting to the discarded field.
		if (peerListener != null) { peerListener.detachListener(); peerListener = null; }
		peer = null;

		// Clearing the container lets the next getContainer call rebuild the views.
		container = null;
	}

	/**
	 * Get the container for the number box
	 */
	@Override
	public ComponentContainer getContainer()
	{
		createPeer();
		return container;
	}

	/**
	 * The data in the number box has been updated, we need to update the UI
	 * with the new value
	 * @param observable The updated data
	 */
	@Override
	public void onObservableDataChanged(DataType observable)
	{
		if (peer != null && peerListener != null)
		{
			// Detaching around setText keeps this programmatic update from running
			// PeerListenerAction and echoing the value back into the model.
			peerListener.detachListener();
			
			// Leaves the text, and so the cursor, untouched when it already matches the model.
			if (!model.getData().equals(peer.getText().toString()))
			{
				peer.setText(model.getData());
			}
			
			peerListener.attachListener();		
		} 
		
		if (container != null)
		{
			// A null error text clears any previous error once the data is no longer an Error.
			container.setErrorText(observable instanceof uk.co.dralaza.mobile.workmobile.evaluator.Error ? observable.toString() : null);
		}
		
		DisplayManager.setBlockKeyboardKill(true);
	}
	
	/**
	 * Updates the caption when the required state changes
	 * @param required
	 */
	@Override
	public void onRequiredChanged(boolean required) 
	{
		if (container != null) { container.setCaption(model.getCaption()); }
	}
	
	/**
	 * The editable state of the component has changed
	 * @param isEditable True if the field is editable
	 */
	@Override
	public void onUserEditableChanged(boolean isEditable)
	{
		if (peer != null) { peer.setEnabled(isEditable); }
	}
	
	/*
	 * Validates the entered number and passes it to the model.
	 */
	private class PeerListenerAction implements Runnable
	{	
		@Override
		public void run()
		{			
			if (peer != null)
			{
				try
				{
					int decimalPoint = peer.getText().toString().indexOf('.');
					int regexValidationId = model.getRegexValidationId();
					// 1: no decimal point allowed
					if (regexValidationId == 1)
					{
						if (decimalPoint != -1)
						{
							String message = TextHelper.formatMessage(Application.getText("COMMON_NUMBER_FIELD_INVALID"), model.getUndecoratedCaption());
							Application.getDisplayManager().showInformation(message);
						}
					}
					// 2: at most two decimal places
					else if (regexValidationId == 2)
					{
						// With "12.345" the point is at 2 and 6 - 3 = 3, so 2 < 3 warns; with
						// "12.34", 2 < 2 is false and no warning is shown.
						if (decimalPoint != -1) 
						{
							// More than two digits after the decimal point
							if (decimalPoint < peer.getText().toString().length()-3)
							{
								String message = TextHelper.formatMessage(Application.getText("COMMON_NUMBER_FIELD_DECIMAL"), model.getUndecoratedCaption());
								Application.getDisplayManager().showInformation(message);
							}
						}
					}
 					// The checks above only show a message; the value is still parsed and passed
 					// on. Empty text, "-" or "." throw NumberFormatException.
 					double newValue = Double.parseDouble(peer.getText().toString());
					// Entering the value the model already holds still updates an unpopulated
					// model; a non-Number observable makes this cast throw ClassCastException.
					if ((((uk.co.dralaza.mobile.workmobile.evaluator.Number)model.getObservableData()).getValue() != newValue) || !model.isPopulated())
					{
						model.onUserDataEntered(newValue);
					}					
				}
				catch (NumberFormatException e)
				{
					// restore the model value unless the field is empty
					if (peer.getText().toString().length() > 0)
					{
						// Detached so restoring the text does not rerun this action.
						peerListener.detachListener();
						String data = model.getData();
						peer.setText(model.getData());
						peerListener.attachListener();
					}
					else
					{
						// An emptied field marks the model unpopulated instead of restoring the
						// old value.
						model.setPopulated(false);
					}
				}
				catch (ClassCastException cce)
				{
					// restore the model value unless the field is empty
					if (peer.getText().toString().length() > 0)
					{
						// Reached when the observable data is not a Number; the typed text is then
						// replaced by the model's text, or the model is marked unpopulated if the
						// field is empty.
						peerListener.detachListener();
						String t2 = model.getData();
						peer.setText(model.getData());
						peerListener.attachListener();
					}
					else
					{
						model.setPopulated(false);
					}
				}
			}
		}
	}
	
}
