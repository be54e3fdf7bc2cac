/*
 * Carries a form id and a Notifier as a UserAction; whoever handles the action reads both through
 * the getters and can call setOpeningForm on the Notifier.
 */
package uk.co.dralaza.mobile.workmobile;

import uk.co.dralaza.mobile.ui.UserAction;

final class OpenFormAction
    extends UserAction
{
    private final Notifier nofitier;
    private final int formId;

    public OpenFormAction(final Notifier nofitier, final int formId)
    {
        this.nofitier = nofitier;
        this.formId = formId;
    }
    
    public int getFormId()
    {
        return this.formId;
    }

    public Notifier getNotifier()
    {
        return this.nofitier;
    }

    public interface Notifier
    {
        public void setOpeningForm(boolean enabled);
    }
}
