/*
 * Runs the autosave discard for the confirmation listener. It picks a subform or top-level discard
 * persistence action from the manager's current state and deletes background audio. It then works
 * out the screen to return to and deletes old photos. Finally it stores that screen in the
 * listener's result wrapper for the completion observer.
 */
package uk.co.dralaza.mobile.workmobile;

import java.util.Enumeration;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.components.MediaComponentHelper;
import uk.co.dralaza.mobile.components.SubformComponentModel;

class AutosaveDiscardTask implements Runnable
{
    final AutosaveConfirmListener owner;
    
    AutosaveDiscardTask(AutosaveConfirmListener o)
    {
        owner = o;
    }
    
    public void run()
    {
        Application.getDisplayManager().showBusy(Application.getText("APP_SAVING_MESSAGE_AUTOSAVE"));
        //We add a pause here to try to make sure that the Busy dialog gets shown
        try
        {
            // Waits one second; any exception from the sleep is ignored and the discard continues.
            Thread.sleep(1000);
        }
        catch(Exception e){}
        // Current states 21 and 22 take the subform path; every other state takes the top-level
        // path.
        boolean saveSubForm = (owner.manager.currentState == 21 || owner.manager.currentState == 22);
        WorkMobile workMobileCopy = owner.manager.wma();
        
        if(saveSubForm)
        {
            owner.manager.wma().dataEntryPersistenceAction = DataEntryPersistenceAction.createForSubformDiscard(workMobileCopy.subformRecordSet, owner.manager.wma().dataEntryRecordSet);
            //We inform all subform components that they need to fully refresh themselves from persistence.
            SubformComponentModel.setUpdateSubformsData(true);
        }
        else
        {
            owner.manager.wma().dataEntryPersistenceAction = DataEntryPersistenceAction.createForTopLevelDiscard(workMobileCopy.dataEntryRecordSet, owner.manager.wma().workingCopySubformData);
        }
        owner.manager.wma().deleteBackgroundAudio();

        //Work out the screen to show once the discard has finished.
        int returnScreen;
        // An exit request wins over the subform return; if the host does not allow exit, the logon
        // dialogue is shown instead of ending.
        if(owner.exitRequested)
        {
            if(Application.getHost().isExitAllowed())
            {
                returnScreen = WMActionScreenManager.STATE_END;
            }
            else
            {
                returnScreen = WMActionScreenManager.STATE_LOGON_DIALOGUE;
            }
        }
        else if(saveSubForm)
        {
            returnScreen = owner.manager.wma().returnFromSubform(true, null);
        }
        else
        {
            returnScreen = owner.manager.returnState;
            // Returning to state 23 first removes every autosaved record from the drafts folder,
            // then goes to the main menu instead.
            if(returnScreen == 23)
            {
                for(final Enumeration en = owner.manager.wma().getDraftsFolder().records(); en.hasMoreElements();)
                {
                    final UserFormRecord r = (UserFormRecord)en.nextElement();
                    if(r.isAutosave())
                    {
                        owner.manager.wma().getDraftsFolder().remove(r);
                    }
                }
                returnScreen = WMActionScreenManager.STATE_MAIN_MENU;
            }
        }
        MediaComponentHelper.deleteOldPhotos(true);
        // Must be set before the completion observer reads it to choose the screen.
        owner.result.intWrapper = returnScreen;
    }
}
