/*
 * Single-method callback that is given a UserAction before a form action triggers.
 */
package uk.co.dralaza.mobile.components.events;

import uk.co.dralaza.mobile.ui.UserAction;

public interface FormActionListener {

    void beforeFormActionTrigger(UserAction action);
}
