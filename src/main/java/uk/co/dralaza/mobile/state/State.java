package uk.co.dralaza.mobile.state;

import uk.co.dralaza.mobile.properties.PropertySet;
import uk.co.dralaza.mobile.properties.PropertySetDataAccess;
import uk.co.dralaza.mobile.ui.Screen;
import uk.co.dralaza.mobile.ui.UserActionListener;

/**
 * Base for one screen state. The property set is fixed at construction and may be null when the
 * subclass supplies none.
 */
public abstract class State {

    private final StateManager manager;
    private final PropertySet propertySet;

    public State(final StateManager manager, final String propertySetName) {

        this.manager = manager;

        // Property sets are shared by name through the manager's cache, so a later State using the
        // same name reuses the loaded instance and skips createPropertySet and loadStoredValues.
        final PropertySet cachedPropertySet = manager.getCachedPropertySet(propertySetName);

        if (cachedPropertySet != null) {
            this.propertySet = cachedPropertySet;
        } else {
            // Called from this constructor, so an override runs before the subclass's own field
            // initialisers.
            PropertySet newPropertySet = createPropertySet(manager.getPropertySetDataAccess());

            // A null result is not cached, so each new State with this name calls
            // createPropertySet again.
            if (newPropertySet != null) {
                newPropertySet.loadStoredValues();
                manager.cachePropertySet(newPropertySet);
            }

            this.propertySet = newPropertySet;
        }
    }

    /**
     * Can be used to return a {@link PropertySet} instance for use by this
     * State's Screen. Override to return a PropertySet instance. By default
     * this method returns <code>null</code>.
     *
     * @return a PropertySet instance or <code>null</code>
     */
    protected PropertySet createPropertySet(final PropertySetDataAccess dataAccess) {
        return null;
    }

    protected final StateManager getManager() {
        return manager;
    }

    protected final PropertySet getPropertySet() {
        return propertySet;
    }

    public abstract Screen getScreen();

    public abstract UserActionListener getUserActionListener();

    public void onShow() {
        // override to take action here
    }

    /**
     * Saves on every hide, including when this state is only covered by a pushed state.
     */
    public void onHide() {
        // automatically save PropertySet by default
        // override if required
        if (propertySet != null) {
            propertySet.save();
        }
    }
}
