package uk.co.dralaza.mobile.components;

/**
 * An abstract component model that provides button functionality.
 */
public abstract class ButtonModel extends ComponentModel implements ComponentWithButton
{
    /**
     * Constructor.
     * @param componentDefinition The {@link ComponentDefinition} for this model.
     */
    public ButtonModel(ComponentDefinition componentDefinition)
    {
        // This class adds no state of its own. Subclasses supply the command text and the
        // ComponentWithButton behaviour.
        super(componentDefinition);
    }
    
    /**
     * Gets the button command text.
     * @return The text associated with the command to execute.
     */
    public abstract String getCommandText();
}
