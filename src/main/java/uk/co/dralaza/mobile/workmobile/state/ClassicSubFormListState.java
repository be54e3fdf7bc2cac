/*
 * A sub-form list state that puts the sub-form done command on the screen its parent builds and
 * hands out one user action listener, created with the state and returned on every request.
 */
package uk.co.dralaza.mobile.workmobile.state;

import uk.co.dralaza.mobile.state.StateManager;
import uk.co.dralaza.mobile.ui.FilteredItemListScreen;
import uk.co.dralaza.mobile.ui.UserActionListener;
import uk.co.dralaza.mobile.workmobile.ScreenCommands;
import uk.co.dralaza.mobile.workmobile.WorkingCopySubFormData;

public final class ClassicSubFormListState extends SubFormListState {
    private final SubFormUserActionListenerImpl userActionListener = new SubFormUserActionListenerImpl();

    public ClassicSubFormListState(WorkingCopySubFormData.ComponentData subForm,
            StateManager stateManager) {
        super(subForm, stateManager);
    }

    @Override
    protected FilteredItemListScreen createScreen() {
        // The parent builds the screen first and the done command is added afterwards, on top of
        // whatever the parent already set up.
        FilteredItemListScreen screen = super.createScreen();
        screen.addScreenCommand(ScreenCommands.SUB_FORM_DONE);
        return screen;
    }

    @Override
    public UserActionListener getUserActionListener() {
        return userActionListener;
    }
}
