package uk.co.dralaza.mobile.ui;

import uk.co.dralaza.mobile.workmobile.evaluator.DataType;

/**
 * Observable interface. To implement in class that needs to be observed.
 *
 */
public interface Observable {

    /**
     * Adds the specified observer into the notified list.
     * @param o The observer
     */
    void add(Observer o);
    
    /**
     * Removes the specified observer from the notified list.
     * @param o The observer
     */
    void remove(Observer o);
    
    /**
     * Gets the observable data type from the evaluator.
     * @return the observable data type from the evaluator.
     */
    DataType getObservableData();    
    
}
