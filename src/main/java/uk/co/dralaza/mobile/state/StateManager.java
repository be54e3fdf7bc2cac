/*
 * Keeps a stack of State objects and switches the current one as states are pushed and popped, and
 * holds a name-keyed cache of PropertySets that States constructed later can reuse. Every switch
 * goes through setNextState: the outgoing state gets onHide, the incoming one gets onShow, and
 * then its screen is fetched and given the state's user action listener. Only refreshState hands a
 * screen to the display manager.
 */
package uk.co.dralaza.mobile.state;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.collections.Hashtable;
import uk.co.dralaza.mobile.collections.Stack;
import uk.co.dralaza.mobile.properties.PropertySet;
import uk.co.dralaza.mobile.properties.PropertySetDataAccess;
import uk.co.dralaza.mobile.ui.DisplayManager;
import uk.co.dralaza.mobile.ui.MultipleItemsUserAction;
import uk.co.dralaza.mobile.ui.Screen;
import uk.co.dralaza.mobile.workmobile.WorkMobile;

public final class StateManager {

    private final Stack stateStack = new Stack();
    private final Hashtable propertySetCache = new Hashtable();
    private final WorkMobile wmInstance;
    private final DisplayManager displayManager;
    private final PropertySetDataAccess propertySetDataAccess;
    private Screen currentScreen;
    private State currentState;

    static {
        // Constructing and discarding an instance loads and initialises MultipleItemsUserAction's
        // class whenever this class is initialised.
        new MultipleItemsUserAction();
    }

    /**
     * All three collaborators are required; a null one raises IllegalArgumentException, so the
     * manager never holds a null collaborator.
     */
    public StateManager(final WorkMobile wmInstance, final DisplayManager displayManager, final PropertySetDataAccess propertySetDataAccess) {

        if (wmInstance != null) {
            this.wmInstance = wmInstance;
        } else {
            throw new IllegalArgumentException("app cannot be null!");
        }

        if (displayManager != null) {
            this.displayManager = displayManager;
        } else {
            throw new IllegalArgumentException("displayManager cannot be null!");
        }

        if (propertySetDataAccess != null) {
            this.propertySetDataAccess = propertySetDataAccess;
        } else {
            throw new IllegalArgumentException("propertySetDataAccess cannot be null!");
        }
    }

    /**
     * Order matters: onHide runs on the old state before the new one is shown. A null newState
     * still hides the old state and leaves no current state.
     */
    private void setNextState(State newState) {

        if (currentState != null) {
            currentState.onHide();
        }

        if (newState != null) {
            newState.onShow();

            currentScreen = newState.getScreen();

            // A state with no screen gets no listener wiring.
            if (currentScreen != null) {
                currentScreen.setUserActionListener(newState.getUserActionListener());
            }
        }

        currentState = newState;
    }

    public void cachePropertySet(final PropertySet propertySet) {
        propertySetCache.put(propertySet.getName(), propertySet);
    }

    public WorkMobile getApplication() {
        return wmInstance;
    }

    public PropertySet getCachedPropertySet(final String name) {
        return (PropertySet) propertySetCache.get(name);
    }

    public Screen getCurrentScreen() {
        return currentScreen;
    }

    public State getCurrentState() {
        return currentState;
    }

    public DisplayManager getDisplayManager() {
        return displayManager;
    }

    public PropertySetDataAccess getPropertySetDataAccess() {
        return propertySetDataAccess;
    }

    public final String getText(String key) {
        return Application.getText(key);
    }

    /**
     * The top of the stack is the current state, so it is discarded and the one beneath is shown;
     * popping the last state leaves the current state null, and an empty stack returns null with
     * nothing changed.
     */
    public State popState() {

        State newState = null;

        if (stateStack.size() == 0) {
            return null;
        }

        stateStack.pop();

        if (stateStack.size() > 0) {
            newState = (State) stateStack.peek();
        }

        setNextState(newState);

        return newState;
    }

    public void pushState(State arg) {

        stateStack.push(arg);
        setNextState(arg);
    }

    public void refreshState(State arg) {

        // Only the current state is re-rendered; other states are ignored.
        if (arg == currentState) {

            currentScreen = arg.getScreen();
            currentScreen.setUserActionListener(arg.getUserActionListener());

            displayManager.setScreen(currentScreen);
        }
    }

}
