package uk.co.dralaza.mobile.components;

import java.util.Enumeration;

import uk.co.dralaza.mobile.collections.Vector;
import uk.co.dralaza.mobile.ui.Form;
import uk.co.dralaza.mobile.ui.Observable;
import uk.co.dralaza.mobile.ui.Observer;
import uk.co.dralaza.mobile.workmobile.evaluator.DataType;
import uk.co.dralaza.mobile.workmobile.evaluator.Expression;
import uk.co.dralaza.mobile.workmobile.evaluator.Text;

/**
 * Evaluates one expression of a component, such as its hidden or required expression, against the
 * component's form. Once setupDependencies has run, the fields the expression reads are observed,
 * and the observers added here are told the new result whenever it changes.
 */
public final class ExpressionHelper {

    private final String expressionString;
    private final Expression expression;
    private final ComponentModel owner;
    private final Vector observers = new Vector();
    private final Vector observedComponents = new Vector();
    /** The last result passed to the observers; null until the first evaluation. */
    private DataType result;

    /**
     * Registered on every field the expression reads.
     */
    private final Observer dependencyObserver = new Observer() {
        public void update(Observable caller, Object data) {
            evaluate(false);
        }

        public void updateLite(Observable caller, Object data) {
            evaluate(true);
        }
    };

    private ExpressionHelper(String expressionString, Expression expression, ComponentModel owner) {
        this.expressionString = expressionString;
        this.expression = expression;
        this.owner = owner;
    }

    /**
     * Returns a helper for the expression, or null when the expression is empty or cannot be
     * parsed (the parser logs the failure).
     */
    public static ExpressionHelper createIfValid(String expressionString, ComponentModel owner) {
        Expression expression = Expression.parse(expressionString);
        return (expression != null) ? new ExpressionHelper(expressionString, expression, owner) : null;
    }

    /**
     * Adds the observer on each field of the owner's form that the expression reads by name. Names
     * that match no observable field are skipped.
     */
    static void observeReferencedComponents(Expression expression, ComponentModel owner, Observer observer, Vector observed) {
        Form form = owner.getForm();
        if (form == null) {
            return;
        }
        for (Enumeration e = expression.getReferencedComponentNames().elements(); e.hasMoreElements();) {
            ComponentModel component = form.getComponentByName(((Text) e.nextElement()).getValue(), form.isUniqueNameFormulas());
            if (component instanceof ObservableComponent && !observed.contains(component)) {
                ((ObservableComponent) component).add(observer);
                observed.addElement(component);
            }
        }
    }

    /**
     * Removes the observer from every field it was added to and empties the list.
     */
    static void stopObserving(Observer observer, Vector observed) {
        for (Enumeration e = observed.elements(); e.hasMoreElements();) {
            ((ObservableComponent) e.nextElement()).remove(observer);
        }
        observed.removeAllElements();
    }

    public void add(Observer observer) {
        if (!observers.contains(observer)) {
            observers.addElement(observer);
        }
    }

    public void clearDependencies() {
        stopObserving(dependencyObserver, observedComponents);
    }

    public String getExpressionString() {
        return expressionString;
    }

    /**
     * Repeats the evaluation and updates observers if the value has changed.
     */
    public void refreshResult() {
        evaluate(false);
    }

    /**
     * Observes the fields the expression reads, replacing any earlier set.
     */
    public void setupDependencies() {
        clearDependencies();
        observeReferencedComponents(expression, owner, dependencyObserver, observedComponents);
    }

    private void evaluate(boolean lite) {
        DataType newResult = expression.evaluateWith(owner.getForm());
        if (newResult != null && !newResult.equals(result)) {
            result = newResult;
            for (Enumeration e = observers.elements(); e.hasMoreElements();) {
                Observer observer = (Observer) e.nextElement();
                if (lite) {
                    observer.updateLite(null, newResult);
                } else {
                    observer.update(null, newResult);
                }
            }
        }
    }
}
