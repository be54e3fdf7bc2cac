/*
 * Keeps a job-level string value and two flags, and moves them to and from a PersistenceLookup
 * under the DEF_ keys. The constructor reads the lookup through setPersistentData, and
 * getPersistentData writes the current fields back.
 */
package uk.co.dralaza.mobile.components;

import uk.co.dralaza.mobile.dataaccess.PersistenceLookup;

/**
 * Component holding a job-level value, persisted through a
 * PersistenceLookup.
 */
public final class JobComponent extends ComponentModel
{
    public static final String DEF_EXPRESSION_OVERRIDDEN = "ExpressionOverridden";
    public static final String DEF_USER_EDITABLE = "UserEditable";
    public static final String DEF_VALUE = "Value";
    public static final int ID = -1;
    private boolean expressionOverridden;
    private boolean mobileUserEditable;
    private String value;

    public JobComponent(final PersistenceLookup data)
    {
        super(new PersistableComponentDefinition(data));
        // Overwritten by setPersistentData on the next line, which keeps true as the default when
        // the key is absent.
        mobileUserEditable = true;
        setPersistentData(data);
    }
    
    /**
     * Each key is cleared and then rewritten from its field, so the returned lookup carries the
     * values set since construction rather than the ones it was built with.
     */
    public final PersistenceLookup getPersistentData()
    {
        PersistenceLookup data = super.getDefinition().getPersistenceLookup();
        data.clearValue(DEF_USER_EDITABLE);
        data.putBoolean(DEF_USER_EDITABLE, mobileUserEditable);
        data.clearValue(DEF_VALUE);
        data.putString(DEF_VALUE, value);
        data.clearValue(DEF_EXPRESSION_OVERRIDDEN);
        data.putBoolean(DEF_EXPRESSION_OVERRIDDEN, expressionOverridden);
        return data;
    }

    public final String getValue()
    {
        return value;
    }

    public final boolean isExpressionOverridden()
    {
        return expressionOverridden;
    }

    public final boolean isMobileUserEditable()
    {
        return mobileUserEditable;
    }
    
    public final void setExpressionOverridden(final boolean newExpressionOverridden)
    {
        expressionOverridden = newExpressionOverridden;
    }
    
    public final void setMobileUserEditable(final boolean newMobileUserEditable)
    {
        mobileUserEditable = newMobileUserEditable;
    }
    
    public final void setPersistentData(final PersistenceLookup data)
    {
        setMobileUserEditable(data.getBoolean(DEF_USER_EDITABLE, true));
        setValue(data.getString(DEF_VALUE));
        setExpressionOverridden(data.getBoolean(DEF_EXPRESSION_OVERRIDDEN));
    }

    public final void setValue(String newValue)
    {
        value = newValue;
    }
}
