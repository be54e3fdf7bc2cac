/*
 * Holds a checkbox's value as an evaluator Logical. It is filled from the definition's default,
 * from user taps, from setSelected, and from strings passed to setData or trySetValue. String
 * input is checked by LogicalComponentUtils before it becomes a Logical, and error strings are
 * stored as errors. getJsValue exposes the current data as text.
 */
package uk.co.dralaza.mobile.components;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.components.events.DataEntryBooleanListener;
import uk.co.dralaza.mobile.workmobile.WMSyncManager;
import uk.co.dralaza.mobile.workmobile.evaluator.DataType;
import uk.co.dralaza.mobile.workmobile.evaluator.Error;
import uk.co.dralaza.mobile.workmobile.evaluator.Logical;

public final class CheckboxModel extends DefaultValueComponentModel implements ComponentWithHiddenProperty, DataEntryBooleanListener, JsVisibleComponent
{
    public static final int ID = 4; 
    
    private Logical defaultValue;
    
    public CheckboxModel(final ComponentDefinition component)
    {
        super(component);
        
        TYPE_ID = ID;

        // During a sync neither the default nor the initial value is set up here.
        if (WMSyncManager.isSyncing() == false)
        {
            defaultValue = new Logical(LogicalComponentUtils.getStringState(this.getDefaultValue2()));
            clearValue();
        }
    }
    
    @Override
    protected void clearValue()
    {
        super.clearValue();
        
        this.storeData(isUsingExpression() ? Error.CALC : defaultValue);
    }
    
    public String getJsValue()
    {
        // Returns null when no data has been stored yet.
        final DataType val = this.data;
        return val == null ? null : val.toString();
    }
    
    public final Class getReturnedDataType()
    {
        return Logical.class;
    }
    
    public final String getReturnedDataTypeString()
    {
        return "logical";
    }
    
    public boolean isSelected()
    {
        // Reads the observable data's text, so some data must be present.
        return LogicalComponentUtils.getStringState(this.getObservableData().toString());
    }
    
    public void onUserDataEntered(final boolean selected)
    {
    	// Unlike setSelected, user entry first marks the value as overridden.
    	onValueOverridden();
        this.applyData(new Logical(selected), new ObservableComponent.ValueChangedArgs(this));
    }
    
    protected void setData(final String modelValue)
    {
        super.setData(modelValue);
        
        final Error error = Error.parse(modelValue);
        DataType d;
        ObservableComponent.ValueChangedArgs args;
        
        if (error == null)
        {
            // Strings that LogicalComponentUtils does not accept are logged and ignored, so the
            // current value stays.
            if (LogicalComponentUtils.getStringValid(modelValue) == false)
            {
                Application.log(900, "CheckboxModel failed to parse value from setData(): \"" + modelValue + '\"');
                
                return;
            }
            
            d = new Logical(LogicalComponentUtils.getStringState(modelValue));
            args = new ObservableComponent.ValueChangedArgs(this);
        }
        else
        {
            d = error;
            args = new ObservableComponent.ValueChangedArgs(this);
        }
        
        this.applyData(d, args);
    }
    
    public void setSelected(final boolean selected)
    {
        this.applyData(new Logical(selected), new ObservableComponent.ValueChangedArgs(this));
    }
    
    /**
     * Only "true" or "false", in any letter case, are accepted. They go through setValidatedData
     * rather than applyData. Null or any other text returns false and changes nothing.
     */
    public boolean trySetValue(final String value)
    {
        if (value != null)
        {
            DataType d;
            ObservableComponent.ValueChangedArgs args;
            
            if (value.equalsIgnoreCase("true"))
            {
                d = new Logical(true);
                args = new ObservableComponent.ValueChangedArgs(this);
            }
            else
            {
                if (value.equalsIgnoreCase("false") == false)
                {
                    return false;
                }
                
                d = new Logical(false);
                args = new ObservableComponent.ValueChangedArgs(this);
            }
            
            this.setValidatedData(d, args);
            
            return true;
        }
        
        return false;
    }
}
