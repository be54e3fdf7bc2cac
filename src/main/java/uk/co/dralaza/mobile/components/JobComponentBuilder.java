package uk.co.dralaza.mobile.components;

import uk.co.dralaza.mobile.dataaccess.PersistenceLookup;

/**
 * Helper object that makes constructing JobComponent instances easier.
 */
public class JobComponentBuilder
{
    /**
     * Every setter writes here and buildComponent reads it, so set values before building.
     */
    private final PersistenceLookup lookup;
    
    /**
     * The runtime name is stored under "Id", and TypeId is fixed to JobComponent.ID.
     */
    public JobComponentBuilder(final String newRunTimeName)
    {
        lookup = new PersistenceLookup();
        lookup.putInt("TypeId", JobComponent.ID);
        lookup.putString("Id", newRunTimeName);
    }
    
    public JobComponent buildComponent()
    {
        return new JobComponent(lookup);
    }
    
    /**
     * Sets the appropriate value on the PersistenceLookup used by this
     * builder to create the JobComponent.
     */
    public void setExpressionOverridden(final boolean newExpressionOverridden)
    {
        lookup.putBoolean(JobComponent.DEF_EXPRESSION_OVERRIDDEN,
                newExpressionOverridden);
    }
    
    /**
     * Sets the appropriate value on the PersistenceLookup used by this
     * builder to create the JobComponent.
     */
    public void setUserEditable(final boolean newUserEditable)
    {
        lookup.putBoolean(JobComponent.DEF_USER_EDITABLE, newUserEditable);
    }
    
    /**
     * Sets the appropriate value on the PersistenceLookup used by this
     * builder to create the JobComponent.
     */
    public void setValue(final String newValue)
    {
        lookup.putString(JobComponent.DEF_VALUE, newValue);
    }
}
