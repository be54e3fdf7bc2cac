/*
 * Models a spacer component with type id 2, adding no state or behaviour beyond its base class and
 * the hidden-property interface it implements.
 */
package uk.co.dralaza.mobile.components;

public final class SpacerModel extends ComponentModel implements ComponentWithHiddenProperty
{
    //----------------------------------------------------------------------------------------------
    // Constants

    public static final int ID = 2;

    //----------------------------------------------------------------------------------------------
    // Constructors

    public SpacerModel(ComponentDefinition definition)
    {
        super(definition);
        TYPE_ID = ID;
    }
}
