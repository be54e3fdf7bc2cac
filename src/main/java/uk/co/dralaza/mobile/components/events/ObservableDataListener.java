/*
 * Single-method callback that receives the changed observable value as a DataType.
 */
package uk.co.dralaza.mobile.components.events;

import uk.co.dralaza.mobile.workmobile.evaluator.DataType;

public interface ObservableDataListener {

    void onObservableDataChanged(DataType data);
}
