package uk.co.dralaza.mobile.components;

import java.util.Enumeration;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.application.ApplicationException;
import uk.co.dralaza.mobile.collections.Vector;
import uk.co.dralaza.mobile.ui.Observable;
import uk.co.dralaza.mobile.ui.Observer;
import uk.co.dralaza.mobile.workmobile.FormDetailsDataObject;
import uk.co.dralaza.mobile.workmobile.WMSyncManager;
import uk.co.dralaza.mobile.workmobile.WorkMobile;
import uk.co.dralaza.mobile.workmobile.evaluator.DataType;
import uk.co.dralaza.mobile.workmobile.evaluator.Expression;

/**
 * A data component whose value may be calculated by the expression of its definition from other
 * fields of its form. The value follows those fields until the user enters one of their own.
 */
public abstract class ExpressionComponentModel extends DataComponentModel {

    /**
     * Subform records whose values an expression changed while they were evaluated, waiting to be
     * saved.
     */
    private static final Vector cachedSubforms = new Vector();

    /**
     * The subform record being evaluated, set by SubformComponentModel around the evaluation.
     */
    private static FormDetailsDataObject currentlyUpdatingFDDO;

    /**
     * Set once the user has entered a value of their own; the expression is then no longer
     * applied. clearValue resets it.
     */
    protected boolean userEdited;

    private final Expression expression;
    private final Vector observedComponents = new Vector();

    /**
     * Registered on every field the expression reads.
     */
    private final Observer observer = new Observer() {
        public void update(Observable caller, Object data) {
            onDependencyChanged(data);
        }

        public void updateLite(Observable caller, Object data) {
            onDependencyChanged(data);
        }
    };

    public ExpressionComponentModel(ComponentDefinition definition) {
        super(definition);
        // As for hidden and required expressions, none is built while syncing.
        expression = WMSyncManager.isSyncing() ? null : Expression.parse(definition.getString(ComponentDefinition.DEF_EXPRESSION));
    }

    /**
     * Saves the subform records that expressions changed. After a notification the records wait
     * until the outermost notification has ended, so each is saved once with all its new values.
     */
    public static void saveCachedSubforms(boolean afterNotification) {
        if (afterNotification && ObservableComponentHelper.outermostHelper != null) {
            return;
        }
        Vector records = new Vector(cachedSubforms);
        cachedSubforms.removeAllElements();
        for (Enumeration e = records.elements(); e.hasMoreElements();) {
            FormDetailsDataObject record = (FormDetailsDataObject) e.nextElement();
            try {
                WorkMobile.getApplication().saveFormDetails(record);
            } catch (ApplicationException ex) {
                Application.log(900, "Failed to save sub form record " + record.getId() + " changed by an expression.", ex);
            }
        }
    }

    /**
     * Drops the subform records changed by expressions without saving them.
     */
    public static void removeCachedSubforms() {
        cachedSubforms.removeAllElements();
    }

    public static void setCurrentlyUpdatingFDDO(FormDetailsDataObject fddo) {
        currentlyUpdatingFDDO = fddo;
    }

    /**
     * Sets the value the expression gave. Subclasses that treat expression results differently
     * override this.
     */
    protected void applyExpressionValue(DataType value, ValueChangedArgs args) {
        setValidatedData(value, args);
    }

    /**
     * Makes the expression apply again. Subclasses call this first and then store their blank or
     * default value.
     */
    protected void clearValue() {
        userEdited = false;
    }

    public void clearDependencies() {
        super.clearDependencies();
        ExpressionHelper.stopObserving(observer, observedComponents);
    }

    /**
     * Calculates the value from the expression and applies it, unless the user has overridden it.
     */
    public void evaluateExpression() {
        if (isUsingExpression()) {
            applyEvaluatedValue(new ValueChangedArgs(this));
        }
    }

    public Expression getExpression() {
        return expression;
    }

    public void initDependencies() {
        super.initDependencies();
        ExpressionHelper.stopObserving(observer, observedComponents);
        if (expression != null) {
            ExpressionHelper.observeReferencedComponents(expression, this, observer, observedComponents);
        }
    }

    public boolean isUsingExpression() {
        return expression != null && !userEdited;
    }

    /**
     * Called when the user enters a value: the expression no longer applies to this field.
     */
    public void onValueOverridden() {
        userEdited = true;
    }

    private void applyEvaluatedValue(ValueChangedArgs args) {
        final DataType oldData = data;
        final DataType value;
        if (this instanceof TimeModel) {
            // Time fields are evaluated in time mode, where subtraction gives a time of day.
            DataType timeValue;
            try {
                timeValue = expression.evaluateTimeWith(getForm());
            } catch (Throwable t) {
                timeValue = uk.co.dralaza.mobile.workmobile.evaluator.Error.VALUE;
            }
            value = timeValue;
        } else {
            value = expression.evaluateWith(getForm());
        }
        applyExpressionValue(value, args);
        // A subform record whose value changed here is kept to be saved.
        final FormDetailsDataObject record = currentlyUpdatingFDDO;
        if (record != null && !cachedSubforms.contains(record) && (oldData == null ? data != null : !oldData.equals(data))) {
            cachedSubforms.addElement(record);
        }
    }

    private void onDependencyChanged(Object change) {
        if (!isUsingExpression()) {
            return;
        }
        ValueChangedArgs args = (change instanceof ValueChangedArgs) ? (ValueChangedArgs) change : new ValueChangedArgs(this);
        // A change that has already passed through this field comes back through a loop of
        // expressions; it stops here.
        if (args.getHistoryIncidenceCount(this) > 0) {
            return;
        }
        applyEvaluatedValue(args);
    }
}
