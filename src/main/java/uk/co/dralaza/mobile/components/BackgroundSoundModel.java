package uk.co.dralaza.mobile.components;

import uk.co.dralaza.mobile.workmobile.evaluator.DataType;
import uk.co.dralaza.mobile.workmobile.evaluator.Text;

/**
 * Provides the logic and behaviour for the Gui Mobile platform backgroundSound capture component.
 */
public final class BackgroundSoundModel extends DataComponentModel implements ComponentWithHiddenProperty, MediaProducerComponent
{
    public static final int ID = 29;
    
    /**
     * This value becomes the component data only for the last instance. Every other instance holds
     * an empty Text.
     */
    public static String BACKGROUND_SOUND_MODEL_DATA = "condeMnantquoDnoninteLleguntPuellapulcrumCaVeCaNem.zip";
    
    /**
     * The MUID is empty until setMuid is called, and clearSound resets it to empty.
     */
    String muid = "";
    
    /**
     * Initializes a new instance with the specified {@link ComponentDefinition}.
     * @param componentDefinition the {@link ComponentDefinition} for the model.
     */
    public BackgroundSoundModel(ComponentDefinition componentDefinition)
    {
        super(componentDefinition);
        
        TYPE_ID = ID;

        // Data starts as an empty Text until setAsLastInstance is called.
        applyData(new Text(""), new ObservableComponent.ValueChangedArgs(this));
    }
    
    public void clearSound()
    {
        // clearValue does nothing here, so only the MUID is reset and the applied data is left as
        // it is.
        clearValue();
        this.muid = "";
    }

    /**
     * Clears the stored value.
     */
    @Override
    protected void clearValue() 
    {
         
    }
	
	/**
	 * Gets the current data for this background sound model.
	 */
	@Override
	public String getData() 
	{
		return super.getData();
	}

    /**
     * Gets the MUID of the associated media data if it exists.
     */
    @Override
    public String getMuid()
    {
        return this.muid;
    }

	/**
	 * Gets the observable data for this background sound model.
	 */
	@Override
	public DataType getObservableData()
	{
		return super.getObservableData();
	}

	/**
	 * Returns the Class that this component yields or consumes.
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
     * Sets the background sound data when this is the last instance, otherwise clears it.
     *  
     * @param isLastInstance
     *            Whether this instance is the last one.
     */
    public void setAsLastInstance(boolean isLastInstance)
    {
        // Either branch applies data and fires a value change, even when the value is unchanged.
        if (isLastInstance)
        {
            applyData(new Text(BACKGROUND_SOUND_MODEL_DATA), new ObservableComponent.ValueChangedArgs(this));
        }
        else
        {
            applyData(new Text(""), new ObservableComponent.ValueChangedArgs(this));
        }
    }
    
    /**
     * Sets the MUID of the sound.
     */
    @Override
    public void setMuid(String muid)
    {
        this.muid = muid; 
    }
}
