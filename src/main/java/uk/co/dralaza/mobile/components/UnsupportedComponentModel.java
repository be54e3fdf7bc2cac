/*
 * Models a component type the app cannot show, keeping only its required status. That status comes
 * either from a required-expression helper, whose dependencies are set up and cleared alongside
 * the superclass's, or, when no helper is created, from the definition's fixed Required flag.
 * setRequired() stores a changed value and posts a UI task that tells every registered
 * RequiredStatusListener, including a native peer that implements that interface.
 */
package uk.co.dralaza.mobile.components;

import java.util.Enumeration;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.collections.Vector;
import uk.co.dralaza.mobile.components.events.RequiredStatusListener;
import uk.co.dralaza.mobile.ui.components.ComponentPeer;

/**
 * Component model for unsupported components.
 */
public final class UnsupportedComponentModel extends ComponentModel implements ComponentWithRequiredProperty {

    public static final int ID = -1;

    // Required support
    private boolean required;

    // Store the expression helper
    private final ExpressionHelper requiredExpressionHelper;

    // Required status support
    private final Vector requiredStatusListeners = new Vector();

    /**
     * Creates a new instance of the UnsupportedComponentModel class.
     *
     * @param definition Abstract definition of the field used to configure its appearance and behaviour.
     */
    public UnsupportedComponentModel(ComponentDefinition definition) {
        super(definition);

        // Get the required data
        this.requiredExpressionHelper = ExpressionHelper.createIfValid(definition.getString("RequiredExpression"), this);
        // With a helper, required starts false and changes only through setRequired(); the fixed
        // Required flag is read only when no helper was created.
        if (requiredExpressionHelper != null) {
            requiredExpressionHelper.add(new ComponentWithRequiredProperty.RequiredExpressionObserver(this));
        } else {
            required = definition.getBoolean("Required");
        }
    }

    @Override
    public final void addRequiredStatusListener(RequiredStatusListener requiredStatusListener) {
        // Duplicate registrations are ignored, so each listener is notified once per change.
        if (!requiredStatusListeners.contains(requiredStatusListener)) {
            requiredStatusListeners.addElement(requiredStatusListener);
        }
    }

    @Override
    public void clearDependencies() {
        super.clearDependencies();
        // Both dependency methods forward to the helper only when one exists, after the
        // superclass's own work.
        if (requiredExpressionHelper != null) {
            this.requiredExpressionHelper.clearDependencies();
        }
    }

    @Override
    public final String getRequiredExpression() {
        // Empty when the required status is fixed rather than expression-driven.
        String requiredExp = "";
        if (requiredExpressionHelper != null) {
            requiredExp = requiredExpressionHelper.getExpressionString();
        }
        return requiredExp;
    }

    @Override
    public void initDependencies() {
        super.initDependencies();
        if (requiredExpressionHelper != null) {
            requiredExpressionHelper.setupDependencies();
        }
    }

    @Override
    public final boolean isRequired() {
        return this.required;
    }

    @Override
    public final void removeRequiredStatusListener(RequiredStatusListener requiredStatusListener) {
        requiredStatusListeners.removeElement(requiredStatusListener);
    }

    @Override
    public void setNativePeer(ComponentPeer nativePeer) {
        super.setNativePeer(nativePeer);

        // Register optional listeners
        if (nativePeer instanceof RequiredStatusListener) {
            addRequiredStatusListener((RequiredStatusListener) nativePeer);
        }
    }

    @Override
    public final void setRequired(final boolean value) {
        // Unchanged values return at once, so listeners hear only real changes. The field updates
        // immediately, while listeners run later on the UI task and receive the captured value
        // rather than a re-read of the field.
        if (this.required != value) {
            this.required = value;
            Application.getDisplayManager().runUITask(new Runnable() {

                @Override
                public void run() {
                    Enumeration e = requiredStatusListeners.elements();
                    while (e.hasMoreElements()) {
                        ((RequiredStatusListener) e.nextElement()).onRequiredChanged(value);
                    }
                }

            });
        }
    }

    @Override
    public final void updateRequiredExpression() {
        // Without a helper nothing is refreshed and the fixed flag stays as last set.
        if (this.requiredExpressionHelper != null) {
            this.requiredExpressionHelper.refreshResult();
        }
    }

}
