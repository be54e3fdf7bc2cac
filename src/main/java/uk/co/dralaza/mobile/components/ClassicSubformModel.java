/*
 * Backs a subform field that appears as a button whose text shows whether entries exist, and how
 * many. The text is recomputed at construction, whenever observed data changes, and when the
 * subform finishes loading. Each change is pushed to registered ButtonTextListeners on the UI
 * thread. A press shows a busy message, then opens the classic subform list 300 ms later on a
 * low-priority thread. The static opening flag on Form means a press that arrives while a list is
 * already opening only clears that flag.
 */
package uk.co.dralaza.mobile.components;

import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.collections.Vector;
import uk.co.dralaza.mobile.components.events.ButtonTextListener;
import uk.co.dralaza.mobile.components.events.ObservableDataListener;
import uk.co.dralaza.mobile.ui.Form;
import uk.co.dralaza.mobile.ui.TextHelper;
import uk.co.dralaza.mobile.ui.UserAction;
import uk.co.dralaza.mobile.ui.components.ComponentPeer;
import uk.co.dralaza.mobile.workmobile.WMSyncManager;
import uk.co.dralaza.mobile.workmobile.WorkMobile;
import uk.co.dralaza.mobile.workmobile.evaluator.DataType;

public final class ClassicSubformModel extends SubformComponentModel implements ComponentWithButton {
    /**
     * Type number copied into TYPE_ID by the constructor.
     */
    public static final int ID = 13;

    /**
     * Read once when the class loads and shown as the busy text on each press that opens the list.
     */
    public static String buildingMessage = Application.getText("APP_SAVING_MESSAGE_AUTOSAVE");
    
    /**
     * Shared by all instances: it holds the last subform whose list was opened, set only after the
     * show action has been sent.
     */
    public static SubformComponentModel currentlyTriggeredSubform = null;

    // -----------------------------------------------------------------------
    // PRIVATE MEMBERS
    // -----------------------------------------------------------------------
    private String buttonText;

    /**
     * Receives text changes; addButtonTextListener keeps out duplicates.
     */
    private final Vector buttonTextListeners = new Vector();

    /**
     * Recomputes the button text whenever observed data changes, so the entry count stays current.
     */
    private final ObservableDataListener dataListener = new ObservableDataListener() {
        @Override
        public void onObservableDataChanged(DataType dataType) {
            updateButtonText();
        }
    };

    // -----------------------------------------------------------------------
    // CONSTRUCTOR
    // -----------------------------------------------------------------------
    public ClassicSubformModel(ComponentDefinition definition) {
        super(definition);
        TYPE_ID = ID;
        // While syncing, the value is not cleared, no text is computed and no data listener is
        // registered, so buttonText stays null until onSubformLoaded runs.
        if (!WMSyncManager.isSyncing()) {
            clearValue();
            updateButtonText();
            addObservableDataListener(dataListener);
        }
    }

    // -----------------------------------------------------------------------
    // PRIVATE METHODS
    // -----------------------------------------------------------------------
    private void updateButtonText() {
        String newButtonText;
        // No subform loaded yet gives the error text instead of an add or edit label.
        if (getSubform2() == null) {
            newButtonText = Application.getText("APP_ERROR_LOADING_SUB_FORM");
        } else {
            if (getSubFormsCount() > 0) {
                // The count fills the edit template, for example 3 entries gives the edit text
                // formatted with "3".
                newButtonText = TextHelper.formatMessage(
                        Application.getText("COMMON_SUBFORM_COMMAND_EDIT"),
                        new String[]{Integer.toString(getSubFormsCount())});
            } else {
                newButtonText = Application.getText("COMMON_SUBFORM_COMMAND_ADD");
            }
        }
        if (buttonText != newButtonText) {
            buttonText = newButtonText;
            // Notify the button that its text has changed
            final String newButtonText1 = newButtonText;
            // Listeners are called on the UI thread with a final copy of the text, because the
            // task may run after buttonText changes again.
            Application.getDisplayManager().runUITask(new Runnable() {
                @Override
                public void run() {
                    // Each listener is called in the loop's update clause, so the loop body is
                    // empty.
                    for (Enumeration e = buttonTextListeners.elements(); e.hasMoreElements(); ((ButtonTextListener) e.nextElement()).onButtonTextChanged(newButtonText1))
                        ;
                }
            });
        }
    }

    @Override
    public void addButtonTextListener(ButtonTextListener listener) {
        if (!buttonTextListeners.contains(listener)) {
            buttonTextListeners.addElement(listener);
        }
    }

    @Override
    public String getButtonText() {
        return buttonText;
    }

    /**
     * Returns false while the subform is not loaded, whatever the stored count.
     */
    public boolean hasSubforms() {
        if (getSubform2() == null) {
            return false;
        } else {
            return (getSubFormsCount() > 0);
        }
    }

    @Override
    public void onButtonTriggered() {
        // The flag is set just before the show action is sent, so a press during opening lands
        // here and only resets it; the next press opens again.
        if (Form.getSubFormIsOpening() == true) {
            // A sub-form is already opening: only reset the flag
            Form.setSubFormIsOpening(false);
        } 
        else {
            // Busy is shown at once on the calling thread, while the real work waits for the
            // timer.
            Application.getDisplayManager().showBusy(buildingMessage);
            
            Runnable showSubformsTask = new Runnable() {
                @Override
                public void run() {
                    // Order matters: the data is refreshed for this component, the form is warned,
                    // the flag is raised and only then is the action sent.
                    SubformComponentModel.setUpdateSubformsData(true);
                    updateSubFormsData(WorkMobile.getApplication().getCurrentFormSubFormComponentData(ClassicSubformModel.this), false);
                    UserAction action = Form.ACTION_SHOW_SUB_FORM_LIST_CLASSIC;
                    getForm().beforeActionTriggered(action);
                    Form.setSubFormIsOpening(true);
                    send(action);
                    currentlyTriggeredSubform = ClassicSubformModel.this;
                }
            };
            
            // Start the task on a low-priority thread after a 300 ms delay
            final Timer myTimer = new Timer();
            TimerTask showTimerTask = new TimerTask() {
                @Override
                public void run() {
                    // The work is handed to a low-priority thread so the timer thread is free to
                    // be cancelled right away.
                    Application.getDisplayManager().startThreadLowPriority(showSubformsTask);
                    myTimer.cancel();
                }
            };
                    
            // Each press that is not absorbed uses a new Timer, which runs the task 300 ms later and then ends.
            myTimer.schedule(showTimerTask, 300L);
        }
    }

    @Override
    public void removeButtonTextListener(ButtonTextListener listener) {
        buttonTextListeners.removeElement(listener);
    }

    @Override
    public void setNativePeer(ComponentPeer peer) {
        // The superclass stores the peer and registers it for hidden changes; a peer that also
        // listens for text is added here.
        super.setNativePeer(peer);
        if (peer instanceof ButtonTextListener) {
            addButtonTextListener((ButtonTextListener) peer);
        }
    }

    /**
     * Refreshes the button text.
     */
    @Override
    protected void onSubformLoaded(Form form) {
        // Runs once the subform form is loaded, moving the text from the error label to the add or
        // edit label.
        updateButtonText();
    }
}
