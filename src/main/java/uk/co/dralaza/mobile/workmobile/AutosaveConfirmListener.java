/*
 * Reacts to the answer on the autosave discard confirmation. On OK it marks the form discarded.
 * When the data entry base is a job, it also saves the job as on-device, queues a top-level save
 * action and lists the job with the non-sync notifier. It then stops queued threads, drops
 * subforms cached by expressions and runs AutosaveDiscardTask in a thread, with
 * AutosaveDiscardCompletion as its observer. Both helpers hold this listener and share its
 * manager, exit flag and result wrapper: the task stores the screen to return to, and the
 * completion switches to it. On cancel it only releases the thread-kill block and clears the
 * dialogue.
 */
package uk.co.dralaza.mobile.workmobile;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.components.ExpressionComponentModel;
import uk.co.dralaza.mobile.components.SubformComponentModel;
import uk.co.dralaza.mobile.location.LocationInformation;
import uk.co.dralaza.mobile.ui.DisplayManager;
import uk.co.dralaza.mobile.ui.UserAction;
import uk.co.dralaza.mobile.ui.UserActionListener;
import uk.co.dralaza.mobile.ui.UserActionSource;

class AutosaveConfirmListener implements UserActionListener
{
    final WMActionScreenManager manager;
    /**
     * When false, confirming sets every subform component to do a lite next update.
     */
    final boolean refreshSubforms;
    final boolean exitRequested;
    /**
     * Written by AutosaveDiscardTask with the return screen and read by AutosaveDiscardCompletion.
     */
    final WMActionScreenManager.NextStateWrapper result;

    AutosaveConfirmListener(WMActionScreenManager manager, boolean refreshSubforms, boolean exitRequested, WMActionScreenManager.NextStateWrapper result)
    {
        this.manager = manager;
        this.refreshSubforms = refreshSubforms;
        this.exitRequested = exitRequested;
        this.result = result;
    }
    
    /**
     * Always false, so this listener never reports itself busy.
     */
    public boolean isBusy()
    {
        return false;
    }

    public void userAction(final UserAction action, UserActionSource source)
    {
        // Actions are matched by identity against the DisplayManager constants; any other action
        // does nothing.
        if(action == DisplayManager.CONFIRMATION_OK)
        {
            manager.wma().formDiscarded = true;
            
            if(manager.wma().dataEntryRecordSet.getBase() instanceof JobDataObject)
            {
                	 final JobDataObject base = ((JobDataObject)manager.wma().dataEntryRecordSet.getBase());
                	 
                	 // On this platform setting the document id is reassigned twice: once before
                	 // the job values are read here, and again after the non-sync entry is added.
                	 if(WorkMobile.isCn1WP8 && WorkMobile.wpOldArch)
                     {
                     	base.ressignDocumentId();  // Cn1-WP8 reassigns the Document ID
                     }
                	 final String jobId = "" + base.getJobId();
                	 final String fieldValJobRef = base.getDocumentId();
                	 final String formId = "" + base.getFormId();
                	 final String customerId = "" + base.getCustomerId();
                	 
                	// Mark the job as edited (3) and add it to the non-sync table with that status
                	 
                	 base.setJobStatus(JobDataObject.JOB_STATUS_ON_DEVICE);
                     manager.wma().saveJobDetails(base);
                     manager.wma().dataEntryPersistenceAction = DataEntryPersistenceAction.createForTopLevelSave(manager.wma().dataEntryRecordSet, true);
                     final LocationInformation eLoc = WorkMobile.getApplication().getCurrentForm().getLocation();
                     NonSyncNotifier nsn = NonSyncNotifier.getInstance();
                     nsn.addItem(fieldValJobRef, jobId, formId, customerId, 3, eLoc);
                     if(WorkMobile.isCn1WP8 && WorkMobile.wpOldArch)
                     {
                     	base.ressignDocumentId();  // Cn1-WP8 reassigns the Document ID
                     }
                     
            }
            if(!refreshSubforms)
            {
                for(int i = 0; i < SubformComponentModel.getSubformComponents().size(); i++)
                {
                    ((SubformComponentModel)SubformComponentModel.getSubformComponents().elementAt(i)).setNextUpdateLite(true);
                }
            }
            
            // Released on both branches before anything else is done with the answer.
            manager.wma().blockThreadBusyKill = false;
            WorkMobile.killThreadQueue();
            ExpressionComponentModel.removeCachedSubforms();  // sub-forms cached by expressions may no longer be valid
            final Runnable discardTask = new AutosaveDiscardTask(this);
            final WorkMobile.RunInThreadAndWaitObserver discardCompletion = new AutosaveDiscardCompletion(this);
            // The busy message is shown before the thread starts; the task shows the same message
            // again from inside the thread.
            Application.getDisplayManager().showBusy(Application.getText("APP_SAVING_MESSAGE_AUTOSAVE"));
            manager.wma().runInThreadAndWait(discardTask, discardCompletion, false);
        }
        else if(action == DisplayManager.CONFIRMATION_CANCEL)
        {
            manager.wma().blockThreadBusyKill = false;
            Application.getDisplayManager().clearDialogue();
        }
    }
}
