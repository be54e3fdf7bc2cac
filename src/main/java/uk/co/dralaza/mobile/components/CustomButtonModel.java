/*
 * Models a button whose label and command text are read once from its definition. A UserAction is
 * attached later through setUserAction. A press warns the form with beforeActionTriggered, then
 * sends the action. Until an action is set, a press does nothing.
 */
package uk.co.dralaza.mobile.components;

import uk.co.dralaza.mobile.components.events.ButtonTextListener;
import uk.co.dralaza.mobile.ui.UserAction;
import uk.co.dralaza.mobile.ui.components.ComponentPeer;

/**
 * Custom button. Uses expressions to work out if it should be shown or not.
 *
 */
public final class CustomButtonModel extends ButtonModel implements ComponentWithHiddenProperty {
    /**
     * Type number copied into TYPE_ID by the constructor.
     */
    public static final int ID = -3;

    // -----------------------------------------------------------------------
    // PRIVATE MEMBERS
    // -----------------------------------------------------------------------
    private final String buttonText;

    private final String commandText;

    /**
     * Null until setUserAction is called; onButtonTriggered checks for this.
     */
    private UserAction userAction;

    // -----------------------------------------------------------------------
    // CONSTRUCTOR
    // -----------------------------------------------------------------------
    public CustomButtonModel(ComponentDefinition definition) {
        super(definition);
        TYPE_ID = ID;
        // Read once, so later changes to the definition do not reach the button.
        buttonText = definition.getString(ComponentDefinition.DEF_BUTTON_TEXT);
        commandText = definition.getString(ComponentDefinition.DEF_COMMAND_TEXT);
    }

    // -----------------------------------------------------------------------
    // INTERFACE ( PUBLIC )
    // -----------------------------------------------------------------------
    @Override
    public void addButtonTextListener(ButtonTextListener listener) {
    }

    /**
     * The text never changes, so no listeners are kept.
     */
    @Override
    public String getButtonText() {
        return buttonText;
    }

    @Override
    public String getCommandText() {
        return commandText;
    }

    public UserAction getUserAction() {
        return userAction;
    }

    @Override
    public void onButtonTriggered() {
        // getForm must not return null here, so setForm has to be called before a press.
        if (userAction != null) {
            getForm().beforeActionTriggered(userAction);
            send(userAction);
        }
    }

    /**
     * Nothing is stored, so there is nothing to remove.
     */
    @Override
    public void removeButtonTextListener(ButtonTextListener listener) {
    }

    @Override
    public void setNativePeer(ComponentPeer peer) {
        super.setNativePeer(peer);
        if (peer instanceof ButtonTextListener) {
            addButtonTextListener((ButtonTextListener) peer);
        }
    }

    /**
     * Replaces any earlier action; passing null turns presses into no-ops.
     */
    public void setUserAction(UserAction userAction) {
        this.userAction = userAction;
    }
} // end custom button model
