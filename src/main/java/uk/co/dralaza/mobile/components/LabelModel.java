/*
 * Component model whose only addition over ComponentModel is type id 5.
 */
package uk.co.dralaza.mobile.components;

public final class LabelModel extends ComponentModel implements ComponentWithHiddenProperty
{
    public static final int ID = 5;

    public LabelModel(ComponentDefinition aDefinition)
    {
        super(aDefinition);
        TYPE_ID = ID;
    }
}
