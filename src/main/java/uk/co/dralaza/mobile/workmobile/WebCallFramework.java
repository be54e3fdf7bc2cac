/*
 * Exposes main menu operations to a caller holding a WorkMobile instance. Most methods forward a
 * fixed MainMenuScreen action, with the given source, to its userAction. Two do more: opening
 * drafts is refused while a background upload is in state 2, and opening a form first looks the
 * form up by its exact name, then dispatches an OpenFormAction.
 */
package uk.co.dralaza.mobile.workmobile;

import java.util.Enumeration;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.ui.MainMenuScreen;
import uk.co.dralaza.mobile.ui.UserActionSource;

public class WebCallFramework 
{
	WorkMobile workMobile = null;	
	
	public WebCallFramework(WorkMobile workMobile)
	{
		this.workMobile = workMobile;
	}
	
	public void doRestore(final UserActionSource source)
	{
		workMobile.userAction(MainMenuScreen.ACTION_RESTORE, source);
	}
	
	public void exitApp(final UserActionSource source)
	{
		workMobile.userAction(MainMenuScreen.ACTION_EXIT, source);
	}
	
	public boolean inboxHasHighPriority()
	{
		return WorkMobile.getApplication().inBoxHasHighPriorityJobs();
	}
	
	public void logoutApp(final UserActionSource source)
	{
		workMobile.userAction(MainMenuScreen.ACTION_LOGOUT, source);
	}
	
	public void openBackup(final UserActionSource source)
	{
		workMobile.userAction(MainMenuScreen.ACTION_BACKUP, source);
	}
	
	public void openDocuments(final UserActionSource source)
	{
		workMobile.userAction(MainMenuScreen.ACTION_DOCUMENTS, source);
	}
	
	public void openDraft(final UserActionSource source)
	{
		// Drafts are blocked only when an upload is running and its state is 2; otherwise the
		// draft action is sent.
		if(WMSyncManager.backgroundUploadingNow && WMSyncManager.getInstance().backgroundUploadingState == 2 ) 
        {
			Application.getDisplayManager().showInformation(Application.getText("APP_OUTBOX_INACCESSIBLE"));
        }
        else
        {
        	workMobile.userAction(MainMenuScreen.ACTION_DRAFT, source);
        }
	}
	
	public void openForm(String formName, final UserActionSource source)
	{
		Application.getDisplayManager().showBusy("Loading Form " + formName);
		// Non-Integer ids are skipped; the first form whose name compares equal to formName is
		// opened and the loop stops.
		Enumeration realStuff = workMobile.getFormManager().allFormIds();
		boolean formToRun = false;
		while ( realStuff.hasMoreElements() )
		{
			Object data = realStuff.nextElement();
			if (data instanceof Integer)
			{
				Integer formId = (Integer)data;
				try 
				{
					if (workMobile.getFormManager().getForm(formId.intValue()).getName().compareTo(formName) == 0)
					{
						formToRun = true;
						// The busy dialogue is cleared before the open action is dispatched.
						Application.getDisplayManager().clearBusyDialogue();
						OpenFormAction action = new OpenFormAction(null, formId);
						workMobile.userAction(action, source);
			            break;
					}
				}
				catch (Exception ex)
				{
					// A failure for one form clears the busy dialogue, but the search goes on with
					// the next id.
					Application.getDisplayManager().clearBusyDialogue();
				}
			}
		}
		// Reached when nothing matched, including when there are no form ids, so the user is told
		// the form was not found.
		if (!formToRun)
		{
			Application.getDisplayManager().clearBusyDialogue();
			Application.getDisplayManager().showInformation("Could not find form " + formName);
		}
	}
	
	public void openFormList(final UserActionSource source)
	{
		workMobile.userAction(MainMenuScreen.ACTION_FORMS, source);
	}
	
	public void openHelp(final UserActionSource source)
	{
		workMobile.userAction(MainMenuScreen.ACTION_HELP, source);
	}
	
	public void openInbox(final UserActionSource source)
	{
		workMobile.userAction(MainMenuScreen.ACTION_INBOX, source);
	}
	
	public void openOutbox(final UserActionSource source)
	{
		workMobile.userAction(MainMenuScreen.ACTION_OUTBOX, source);
	}
	
	public void openSent(final UserActionSource source)
	{
		workMobile.userAction(MainMenuScreen.ACTION_SENT, source);
	}
	
	public void sync(final UserActionSource source)
	{
		workMobile.userAction(MainMenuScreen.ACTION_SYNCHRONIZE, source);
	}
}
