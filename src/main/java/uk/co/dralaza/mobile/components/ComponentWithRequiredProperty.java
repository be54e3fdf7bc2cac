/*
 * Describes components whose required status is either fixed or driven by an expression.
 * Dependencies are set up with initDependencies and released with clearDependencies. The nested
 * observer turns each expression result into a setRequired call on its owner, and any result that
 * is not a Logical value makes the field not required.
 */
package uk.co.dralaza.mobile.components;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.components.events.RequiredStatusListener;
import uk.co.dralaza.mobile.ui.Observable;
import uk.co.dralaza.mobile.ui.Observer;
import uk.co.dralaza.mobile.workmobile.evaluator.Logical;

public interface ComponentWithRequiredProperty {
    public void addRequiredStatusListener(RequiredStatusListener listener);

    public void clearDependencies();

    public String getId();

    public String getRequiredExpression();

    public void initDependencies();

    public boolean isRequired();

    public void removeRequiredStatusListener(RequiredStatusListener listener);

    public void setRequired(boolean required);
    
    public void updateRequiredExpression();

    /**
     * Registered on a required expression; each new result is passed to the owner as a boolean.
     */
    public static class RequiredExpressionObserver implements Observer {
        private final ComponentWithRequiredProperty owner;

        public RequiredExpressionObserver(ComponentWithRequiredProperty owner) {
            this.owner = owner;
        }

        @Override
        public void update(Observable caller, Object data) {
        	// A NullPointerException anywhere in the update is swallowed, so the call just
        	// returns.
        	try {
            if (owner == null) {
                return;
            }
            boolean newRequiredStatus;
            if ((data == null) || !(data instanceof Logical)) {
                // An evaluator Error is logged at level 900; any other wrong type, including null,
                // is logged at level 1000.
                if ((data != null) && (data instanceof uk.co.dralaza.mobile.workmobile.evaluator.Error)) {
                    Application.log(900, "Required expression evaluation result was an error. Defaulting to not required. Field ID: " + owner.getId(), null);
                } else {
                    Application.log(1000, "Required expression evaluation result of the wrong type! Received " + ((data == null) ? "null" : data.getClass().toString()) + ", expected " + Logical.class + ". Defaulting to not required. Field ID: " + owner.getId(), null);
                }
                // A bad result means not required, so a broken expression never blocks saving.
                newRequiredStatus = false;
            } else {
                newRequiredStatus = ((Logical) data).getValue();
            }
            owner.setRequired(newRequiredStatus);
        	} catch (NullPointerException callNullException) {}
}

        /**
         * Lite updates take the same path as full ones.
         */
        @Override
        public void updateLite(Observable caller, Object data) {
            update(caller, data);
        }
    }
}
