/*
 * Callback interface that receives the Command a user selected.
 */
package uk.co.dralaza.mobile.workmobile.ui.android;

import uk.co.dralaza.mobile.ui.Command;

public interface CommandListener
{
  public void selected(Command command);
}
