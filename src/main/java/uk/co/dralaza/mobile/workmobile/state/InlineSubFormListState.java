/*
 * Extends the sub-form record list for an inline sub-form by adding page-next and page-previous
 * commands and its own action listener. On page-next, when an inline sub-form model is current,
 * each filtered item is loaded into the current form's sub-form and validated on all pages; the
 * first failure shows its first error and stops the page change. Page-previous saves the filter
 * settings and pages back with no validation. Opening a record stores a paging helper, either with
 * just that record's id or with the ids of the filtered non-autosaved records, before the parent's
 * handling runs.
 */
package uk.co.dralaza.mobile.workmobile.state;

import java.util.Enumeration;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.collections.Hashtable;
import uk.co.dralaza.mobile.collections.Vector;
import uk.co.dralaza.mobile.components.InlineSubformModel;
import uk.co.dralaza.mobile.components.ObservableComponentHelper;
import uk.co.dralaza.mobile.components.SubformComponentModel;
import uk.co.dralaza.mobile.state.StateManager;
import uk.co.dralaza.mobile.ui.DisplayManager;
import uk.co.dralaza.mobile.ui.FilteredItemListScreen;
import uk.co.dralaza.mobile.ui.Form;
import uk.co.dralaza.mobile.ui.InlineSubFormPagingHelper;
import uk.co.dralaza.mobile.ui.ItemListScreen;
import uk.co.dralaza.mobile.ui.UserAction;
import uk.co.dralaza.mobile.ui.UserActionListener;
import uk.co.dralaza.mobile.ui.UserActionSource;
import uk.co.dralaza.mobile.workmobile.FormDetailsDataObject;
import uk.co.dralaza.mobile.workmobile.OpenRecordAction;
import uk.co.dralaza.mobile.workmobile.ScreenCommands;
import uk.co.dralaza.mobile.workmobile.WMActionScreenManager;
import uk.co.dralaza.mobile.workmobile.WorkMobile;
import uk.co.dralaza.mobile.workmobile.WorkingCopySubFormData;

public final class InlineSubFormListState extends SubFormListState
{
    /**
     * getUserActionListener returns this listener in place of the parent's, so all actions on this
     * list pass through the paging logic first.
     */
    private final InlineSubFormUserActionListenerImpl   userActionListener;
            
    public InlineSubFormListState (final WorkingCopySubFormData.ComponentData componentData, final StateManager stateManager)
    {
        super(componentData, stateManager);
        userActionListener = new InlineSubFormUserActionListenerImpl();
    }
    
    /*******************************************************************************
     * This overrides the SubFormListState's createScreen and should be used ONLY
     * in the context of the inline sub form.  
     * 
     ******************************************************************************/
    @Override
    protected FilteredItemListScreen createScreen()
    {
        // Keeps the parent's screen setup and adds only the two paging commands.
        FilteredItemListScreen screen = super.createScreen();
        
        // Add the extra paging commands for the inline sub form.
        screen.addScreenCommand(ScreenCommands.PAGE_NEXT);
        screen.addScreenCommand(ScreenCommands.PAGE_PREVIOUS);
        
        return screen;
    }

    @Override
    public UserActionListener getUserActionListener()
    {
        return userActionListener;
    }
    
    private class InlineSubFormUserActionListenerImpl extends SubFormUserActionListenerImpl
    {
        private InlineSubFormUserActionListenerImpl()
        {
            super();
        }

        @Override
        public void userAction (final UserAction userAction, final UserActionSource source)
        {
            // Check for page commands
            if(userAction == ScreenCommands.PAGE_NEXT)
            {
                // This is an inline sub form, so loop through all the items
                // in the list screen, load the values of each into the sub form
                // and perform a full validation. If an item is invalid, stop
                // with an error message.
                if(source instanceof FilteredItemListScreen)
                {
                    // Validation runs only when an inline sub-form model is current and the action
                    // came from a filtered list screen; otherwise the page change goes ahead at
                    // once.
                    SubformComponentModel   subFormModel = InlineSubformModel.currentInlineSubMod;
                    if(subFormModel != null)
                    {
                        // An exception during validation is logged and the page change still goes
                        // ahead below.
                        try
                        {
                            FilteredItemListScreen screen = (FilteredItemListScreen) getScreen();
                            Vector jobIds = new Vector(screen.getFilteredItemCount());
                            for(Enumeration e = screen.filteredItems(); e.hasMoreElements();)
                            {
                                ItemListScreen.Item item = (ItemListScreen.Item)e.nextElement();
                                
                                FormDetailsDataObject fdo = getItemDetails(item);
                                Hashtable valueLookup = fdo.getComponentValuesLookup();
                                
                                // The existing notification-blocking state is saved so the finally
                                // block can restore it whatever happens.
                                boolean oldObserverState = ObservableComponentHelper.getBlockUpdateNotifications();
                                
                                Form subForm = null;
                                String[] errors;
                                final boolean passedValidation;
                                
                                // Notifications stay blocked while the item's values are loaded
                                // into the sub-form.
                                ObservableComponentHelper.setBlockUpdateNotifications(true);
                                
                                try
                                {
                                    // Get the current form
                                    Form formToUpdate = WorkMobile.getApplication().getCurrentForm();
                                    // We then get the subform described in the subform model
                                    // which should be the subform we're editing.
                                    subForm = formToUpdate.getSubform(subFormModel.getSubformId());
                                    // Give the subform the current form's property lookup
                                    // if it has none.
                                    if (subForm.getPropertyLookup() == null)
                                    {
                                        // A sub-form without a property lookup borrows the current
                                        // form's lookup.
                                        subForm.setPropertyLookup(formToUpdate.getPropertyLookup());
                                    }
                                    
                                    // Populate the subform with the data of the current item on the list.
                                    subForm.populateDataForSubformUpdateOnly(valueLookup);

                                    ObservableComponentHelper.setBlockUpdateNotifications(true);
                                    
                                    subForm.prepareJustForSubformUpdate();
                                    
                                    ObservableComponentHelper.setBlockUpdateNotifications(false);
                                    
                                    ObservableComponentHelper.setBlockUpdateNotifications(false);
                                    
                                    // Notifications are unblocked just before this, so the form's
                                    // notifiers run against the newly loaded values.
                                    formToUpdate.runAllNotifiers();
                                    
                                    // Run the full validation routine on the subform
                                    errors = subForm.validateAllPages(1);
                                    
                                    // An item passes only when validation returns no errors.
                                    passedValidation = errors.length == 0;
                                }
                                finally
                                {
                                    // Unprepare the subform
                                    if (subForm != null)
                                    {
                                        // The sub-form is unprepared and the old blocking state
                                        // restored even if validation throws.
                                        subForm.unprepare();
                                    }
                                    
                                    ObservableComponentHelper.setBlockUpdateNotifications(oldObserverState);
                                }
                                // The first invalid item ends the loop and the page change.
                                if(!passedValidation)
                                {
                                    if(errors.length > 0)
                                    {
                                        // Only the first error is shown; a newline is appended
                                        // when more follow, so three errors give the first message
                                        // and a newline.
                                        String message = "" + errors[0];
                                        if(errors.length - 1 != 0)
                                        {
                                            message += '\n';
                                        }
                                        
                                        // Clears the display manager's dialog blocking state so
                                        // the information message can be shown.
                                        DisplayManager.setInUnenabledMode(false);
                                        DisplayManager.setUltimateBlockClearDialog(false);
                                        Application.getDisplayManager().clearDialogue();
                                        
                                        Application.getDisplayManager().showInformation(message);
                                    }
                                    
                                    // Returning here skips saving the filter settings and paging,
                                    // so the user stays on the current page.
                                    return;
                                }
                            }
                        }
                        catch(Exception e)
                        {
                            Application.log(1000, "Exception thrown in InlineSubformlist state" + e);
                        }
                    }
                }
                // Filter settings are saved before the parent form pages; true means forward.
                saveFilterSettings();
                WMActionScreenManager.getInstance().triggerPaging(getParentForm(), true);
            }
            else if(userAction == ScreenCommands.PAGE_PREVIOUS)
            {
                saveFilterSettings();
                WMActionScreenManager.getInstance().triggerPaging(getParentForm(), false);
            }
            else 
            {
                if(userAction instanceof OpenRecordAction)
                {
                    OpenRecordAction ora = (OpenRecordAction) userAction;
                    // Get the details for the record triggering the action
                    FormDetailsDataObject fdo = getRecordDetails(ora);
                    // An autosaved record gets a paging helper that holds only its own id.
                    if(fdo.isAutosave())
                    {
                        getData().setInlineSubFormPagingHelper(new InlineSubFormPagingHelper(ora.getRecordID()));
                    }
                    else
                    {
                        // Get the current filtered list size
                        FilteredItemListScreen screen = (FilteredItemListScreen) getScreen();
                        Vector jobIds = new Vector(screen.getFilteredItemCount());
                        // Collects the ids of the non-autosaved records in filtered display order;
                        // with filtered items 5 (autosaved), 8 and 9 and record 8 opened, the
                        // helper gets ids 8 and 9 with 8 as current.
                        for(Enumeration e = screen.filteredItems(); e.hasMoreElements();)
                        {
                            ItemListScreen.Item item = (ItemListScreen.Item)e.nextElement();
                            fdo = getItemDetails(item);
                            
                            if(!fdo.isAutosave())
                            {
                                jobIds.addElement(new Integer(fdo.getId()));
                            }
                        }
                        
                        // Save off the id list and the id for the current record.
                        getData().setInlineSubFormPagingHelper(new InlineSubFormPagingHelper(jobIds.elements(), ora.getRecordID()));
                    }
                }
                
                // defer to parent
                super.userAction(userAction, source);
            }
        }   
    }    
}

/*******************************************************************************
 * End of file
 ******************************************************************************/
