/*
 * A task that builds the next screen and can be switched between busy and not busy.
 */
package uk.co.dralaza.mobile.ui;

public interface BusyTask {

    public Screen buildNextScreen();

    public void setBusy(boolean arg);
}
