/*
 * Component model whose only addition over ComponentModel is type id 7.
 */
package uk.co.dralaza.mobile.components;

public final class HeaderModel extends ComponentModel implements ComponentWithHiddenProperty
{
    public static final int ID = 7;

    public HeaderModel(ComponentDefinition aDefinition)
    {
        super(aDefinition);
        TYPE_ID = ID;
    }
}
