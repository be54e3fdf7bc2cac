/*
 * Declares what a form component exposes to observers: its name, its form, its current evaluator
 * value and its returned type, plus notification with a ValueChangedArgs. That argument object
 * names the component where a change began and keeps a stack of components that callers push and
 * pop, so they can count how often a component already appears in the chain.
 */
package uk.co.dralaza.mobile.components;

import uk.co.dralaza.mobile.collections.Stack;
import uk.co.dralaza.mobile.ui.Form;
import uk.co.dralaza.mobile.ui.Observable;
import uk.co.dralaza.mobile.workmobile.evaluator.DataType;

/**
 * Extends {@link Observable} to provide extra methods for components.
 */
public interface ObservableComponent extends Observable {

    String getComponentName(boolean symbols);
    Form getForm();
    @Override
    DataType getObservableData();
    Class getReturnedDataType();
    String getReturnedDataTypeString();
    void notifyObservers(ValueChangedArgs args);

    public static final class ValueChangedArgs {

        /* Fields ______________________________________________________________
         */
        private final Stack historyStack = new Stack();
        private final ObservableComponent originatingComponent;

        /* Constructors ________________________________________________________
         */
        public ValueChangedArgs(final ObservableComponent originatingComponent) {
            // A null origin is rejected here, so getOriginatingComponent never returns null.
            if (originatingComponent == null) {
                throw new IllegalArgumentException("ValueChangedArgs must "
                    + "specify an ObservableComponent instance.");
            }
            this.originatingComponent = originatingComponent;
        }

        /* Getters _____________________________________________________________
         */
        public int getHistoryIncidenceCount(final ObservableComponent oc) {
            // Starts at -1 so the first search begins at index 0, and each hit restarts the search
            // one place past it, e.g. a stack of A, B, A has hits at 0 and 2 and returns 2.
            int historyHits = 0;
            int nextIndexToSearchFrom = -1;
            int objectIndex;
            do {
                objectIndex = historyStack.indexOf(oc, ++nextIndexToSearchFrom);
                if (objectIndex != -1) {
                    historyHits++;
                    nextIndexToSearchFrom = objectIndex;
                }
            }
            while (objectIndex != -1);
            return historyHits;
        }

        public int getHistorySize() {
            return historyStack.size();
        }

        public ObservableComponent getOriginatingComponent() {
            return originatingComponent;
        }

        /* Methods _____________________________________________________________
         */
        public ObservableComponent popHistory() {
            return (ObservableComponent) historyStack.pop();
        }

        public void pushHistory(final ObservableComponent oc) {
            // Nulls are dropped, so the stack holds only components and null is never counted.
            if (oc != null) {
                historyStack.push(oc);
            }
        }
    }
}
