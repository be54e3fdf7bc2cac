package uk.co.dralaza.mobile.ui;

import uk.co.dralaza.mobile.collections.Vector;
import uk.co.dralaza.mobile.components.ComponentModel;

/**
 * Interface to the Parseable. 
 * Anything that contains data fields which can be changed by run time needs to be parseable.
 *
 */

public interface Parseable {
    
    /**
     * Get the list of observed's component model.
     * @return the list of observed's component model.
     */
    Vector getObservedList();
    
    /**
     * Notification of a user action change to a certain data config. 
     * @param componentModel a changed data object .
     */
    void itemChanged(ComponentModel componentModel);

}
