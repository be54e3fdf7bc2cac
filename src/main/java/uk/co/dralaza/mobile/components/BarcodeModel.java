package uk.co.dralaza.mobile.components;

import java.util.Enumeration;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.collections.Vector;
import uk.co.dralaza.mobile.components.events.ButtonTextListener;
import uk.co.dralaza.mobile.components.events.DataEntryStringListener;
import uk.co.dralaza.mobile.ui.MainMenuScreen;
import uk.co.dralaza.mobile.ui.TextHelper;
import uk.co.dralaza.mobile.ui.components.ComponentPeer;
import uk.co.dralaza.mobile.workmobile.evaluator.Text;

/**
 * Provides the logic and behaviour for the GUI Mobile platform Barcode capture component.
 */
public final class BarcodeModel extends ExpressionComponentModel implements ComponentWithHiddenProperty, ComponentWithButton, DataEntryStringListener, TextProducerModel, UserEditableField
{
    public static final int MAX_LENGTH = 200;
    public static final int ID = 16;
    
    private final Vector buttonTextListeners = new Vector();
    private boolean mobileUserEditable = true;
    
    /**
     * Initializes a new instance with the specified {@link ComponentDefinition}.
     * @param componentDefinition the {@link ComponentDefinition} for the model.
     */
    public BarcodeModel(ComponentDefinition componentDefinition)
    {
        super(componentDefinition);
        
        TYPE_ID = ID;
		// The model starts with an empty Text, so isDataCaptured is false until data is entered.
		clearValue();
    }
    
    /**
     * Adds the specified {@link ButtonTextListener} to the model.
     */
    @Override
    public void addButtonTextListener(ButtonTextListener listener)
    {
        if(!(buttonTextListeners.contains(listener)))
        {
            buttonTextListeners.addElement(listener);
            // A new listener gets the current text at once, on the calling thread, so it shows the
            // right label without waiting for a change. A duplicate listener gets nothing.
            listener.onButtonTextChanged(getButtonText());
        }
    }
    
	/**
	 * Clears the stored value.
	 */
	@Override
	protected void clearValue()
	{
        storeData(new Text(""));
	}
   
	/**
	 * Returns the text to be displayed on the button.
	 * @return The current button text.
	 */
	@Override
	public String getButtonText()
	{
		// The label depends only on whether data is captured, so it changes only when data goes
		// between empty and non-empty.
		return Application.getText(isDataCaptured() ? "COMMON_BARCODE_CAPTURED" : "COMMON_BARCODE_CAPTURE");
	}
	
	/**
	 * Returns the string used to display the barcode result data.
	 * @return The display string.
	 */
	public String getDataDisplayString()
	{
		String messageText = Application.getText("COMMON_BARCODE_RESULT_DATA");
		// Null or empty data is passed to the formatter as it is.
		return TextHelper.formatMessage(messageText, getData());
	}
	
	/**
	 * Returns the class that this component yields or consumes.
	 */
    @Override
    public final Class getReturnedDataType()
    {
        return Text.class;
    }
    
    /**
	 * Returns the text name of the data type that this component yields or consumes.
	 */
	@Override
	public final String getReturnedDataTypeString() 
	{
		return "text";
	}

	/**
	 * Indicates whether a BarCode value has been captured.
	 * @return boolean
	 */
	public boolean isDataCaptured()
	{
		String data = getData();
		// Null and empty both count as not captured.
		return data != null && data.length() > 0;
	}
    
    /**
     * Indicates whether a field can be edited by a user in the mobile GUI.
     * @return boolean
     */
    @Override
    public boolean isUserEditable()
    {
        if(MainMenuScreen.inSentFolder())
        {
            return false;
        }
        
        return this.mobileUserEditable;
    }

    /**
     * Handles the clicking of the button.
     */
    @Override
    public void onButtonTriggered()
    {
        throw new IllegalStateException("Not yet implemented for Barcode controls.");
    }

    /**
     * Stores the user-entered data.
     */
    @Override
    public void onUserDataEntered(String data)
    {
        setData(data);
    }

    /**
     * Removes the specified {@link ButtonTextListener} from the model.
     */
    @Override
    public void removeButtonTextListener(ButtonTextListener listener)
    {
        buttonTextListeners.removeElement(listener);
    }

	/**
	 * Sets the current barcode data.
	 * @param data the barcode data to set
	 */
	@Override
	protected void setData(final String data)
	{
        // This is read before super.setData, because the button text depends on the current data.
        final String oldButtonText = getButtonText();
		super.setData(data);
		applyData(new Text(data), new ObservableComponent.ValueChangedArgs(this));
        
        // check for button text change
        final String newButtonText = getButtonText();
        // Listeners are told only when the label actually changes. Replacing one barcode with
        // another sends nothing.
        if (!newButtonText.equals(oldButtonText))
        {
            // The new text is captured before posting, so listeners run later on the UI thread
            // with that value.
            Application.getDisplayManager().runUITask(new Runnable()
            {
                @Override
                public void run()
                {
                    for(Enumeration enumeration = buttonTextListeners.elements(); enumeration.hasMoreElements();)
                    {
                        ((ButtonTextListener) enumeration.nextElement()).onButtonTextChanged(newButtonText);
                    }
                }
            });
        }
	}
	
	/**
     * Indicates whether a field can be edited by a user in the mobile GUI.
     * @param editable
     *            The user editable status
     */
    @Override
    public void setMobileUserEditable(boolean editable)
    {
        // If this is called while in the sent folder, false is stored. It stays false after
        // leaving the folder until it is set again.
        this.mobileUserEditable = !MainMenuScreen.inSentFolder() && editable;
    }
    
    /**
     * Sets the native peer responsible for rendering this component.
     * @param nativePeer the {@link ComponentPeer} to set
     */
    @Override
    public void setNativePeer(ComponentPeer nativePeer)
    {
        super.setNativePeer(nativePeer);
        
        if(nativePeer instanceof ButtonTextListener)
        {
            addButtonTextListener((ButtonTextListener) nativePeer);
        }
    }
}
