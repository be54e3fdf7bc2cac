package uk.co.dralaza.mobile.ui;

import java.util.Enumeration;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.collections.Vector;
import uk.co.dralaza.mobile.workmobile.AutoSignOutListener;
import uk.co.dralaza.mobile.workmobile.NonSyncNotifier;
import uk.co.dralaza.mobile.workmobile.WorkMobile;

/**
 * A screen that provides access to a predetermined set of things. This is tipically used
 * to display the menu screen of the application, though may be displayed at any point in
 * the product.
 */
public abstract class MenuScreen extends Screen implements AutoSignOutListener {

    /** 
     * The user action that will be returned when the back button/item is selected.
     */
    public final static UserAction BACK = new UserAction();

    /** The title of the screen. */
    private String title;
    
    /** The filename of the title image; will be <code>null</code> if there isn't one. */
    private String titleImageFilename;
    
    /** Whether or not this screen is closable. */
    private boolean closable = true;
    
    /** Whether or not this screen has a 'back' command. */
    private boolean hasBack;
    
    /** A vector of zero or more screen commands displayed by this menu screen. */
    private Vector screenCommands = new Vector();
      
    /**
     * Constructing any menu screen clears the shared form background sound ID and the notifier's
     * current form info.
     */
    public MenuScreen() {
        super();
        
        // Remove the id of the parent form (if any).
        Form.parentFormBackgroundSoundId = null;
        
        // Let the notifier know we've returned to a menu, so it can remove the form name.
        NonSyncNotifier.getInstance().resetCurrentFormInfo();
    }

    /**
     * Set's whether or not this screen has a <code>MenuScreen.BACK</code> command.
     */
    public final void addBack() {
        // Only sets a flag; nothing in this class clears it.
        this.hasBack = true;
    }
    
    /**
     * Adds the specified screen command to the previously added ones. The screen command
     * will be speficied to be the last command. If you want to remove a screen command use
     * {@link #removeScreenCommand(Command)}.
     * 
     * @param screenCommand the screen command to add.
     */
    public void addScreenCommand(Command screenCommand) {
        // Appends without a duplicate check, then tells subclasses with isRemoved false.
        this.screenCommands.addElement(screenCommand);
        this.onScreenCommandsChanged(false);
    }

    /**
    * Returns the title to be displayed for this screen.
    *
    * @return the title to be displayed for this screen.
    */
    protected final String getTitle() {
        return this.title;
    }
    
    @Override
    public boolean canBeClosed() {
        // A closable screen still refuses to close while a busy task is running.
        return this.closable && (!getRunningState());
    }

    /**
     * Returns whether this screen has a <code>MenuScreen.BACK</code> command or not.
     * 
     * @return whether this screen has a <code>MenuScreen.BACK</code> command or not.
     */
    protected final boolean getHasBack() {
        return this.hasBack;
    }


    /**
     * A callback which is called anytime the list of screen
     * commands for this screen changes. The isRemoved parameter
     * is used to tell whether or not the change has resulted in
     * new screen command(s) being added, or an existing one being
     * removed.
     * 
     * @param isRemoved <code>true</code> if the screen commands had
     *                  one or more removed from the existing set, or
     *                  <code>false</code> if new screen
     *                  commands had been added to the existing set.
     */
    protected void onScreenCommandsChanged(boolean isRemoved) {
        // By default do nothing, subclasses may override.
    }

    /**
     * Returns the screen command at the specified index. Use {@link #getScreenCommandCount()}
     * to get the number of screen commands available for this item.
     * 
     * @param index the index of the screen command to get.
     * @return the screen command at the specified index; never <code>null</code>.
     */
    public Command getScreenCommand(int index) {
        // An index outside 0 to getScreenCommandCount() - 1 is rejected by elementAt.
        return (Command) this.screenCommands.elementAt(index);
    }
    
    /**
     * Returns the number of screen commands specified for this menu screen.
     * 
     * @return the number of screen commands specified for this menu screen.
     */
    public int getScreenCommandCount() {
        return this.screenCommands.size();
    }

    /**
     * Returns the filename of the title image if one is set. If there isn't one it will
     * return <code>null</code>.
     * 
     * @return the filename of the title image.
     */
    public final String getTitleImageFilename() {
        return this.titleImageFilename;
    }
    
    /**
     * Returns whether or not the screen is closable.
     * 
     * @return whether or not the screen is closable.
     */
    public boolean isClosable() {
        return this.closable;
    }

    @Override
    public void onAutoSignOutLimitReached() {
        Application.getDisplayManager().showPrompt(Application.getText("APP_AUTO_SIGN_OUT"), Application.getText("COMMON_OK"), null, false, new UserActionListener() {

            public boolean isBusy() {
                return false;
            }

            public void userAction(UserAction action, UserActionSource source) {
                // Only the OK confirmation starts the busy task; any other action is ignored.
                if (action == DisplayManager.CONFIRMATION_OK) {
                    WorkMobile.getApplication().runBusyTask(Application.getText("COMMON_LOADING"), 2);
                }
            }

        });
                
    }  

    /**
     * Reorders the screen commands so that those whose caption contains "Prev" come first.
     */
    public void orderScreenCommands() {

        // Builds a new vector and swaps it in without calling onScreenCommandsChanged.
        // Enumerations taken earlier from screenCommands() still walk the old vector.
        Vector tmpScreenCommands = new Vector();
        for (int i = 0; i < screenCommands.size(); i++) {
            Command tmpCommand = (Command) screenCommands.elementAt(i);
            if (tmpCommand.getCaption().indexOf("Prev") != -1) {
                // Each "Prev" command goes to the front, so several reverse their order. For
                // example, [A, Prev1, B, Prev2] becomes [Prev2, Prev1, A, B]. The match is
                // case-sensitive on the caption.
                tmpScreenCommands.insertElementAt(tmpCommand, 0);
            } else {
                tmpScreenCommands.addElement(tmpCommand);
            }  
        }
        
        this.screenCommands = tmpScreenCommands;
        
      
    }

    /**
     * Removes the specified screen command from the list of previously added ones.
     * 
     * @param screenCommand the screen command to remove.
     */
    public void removeScreenCommand(Command screenCommand) {
        // We only want to perform this operation if the item was actually removed...
        if (this.screenCommands.removeElement(screenCommand)) {
            // Fires only when a command was actually removed. Removing an absent command does
            // nothing.
            this.onScreenCommandsChanged(true);
        }
    }

    /**
     * Returns an enumeration of the screen commands for this menu screen.
     * 
     * @return an enumeration of the screen commands for this menu screen.
     */
    public Enumeration screenCommands() {
        return this.screenCommands.elements();
    }
    
    /**
     * Sets whether or not the screen is closable.
     * 
     * @param closable whether or not the screen is closable.
     */
    public void setClosable(boolean closable) {
        this.closable = closable;
    }
    
    /**
    * Sets the title for this screen.
    *
    * @param title title for this screen.
    */
    public final void setTitle(String title) {
        this.title = title;
    }
    
    /**
     * Sets the filename of the title image for this screen.
     * 
     * @param imageFilename the filename of the image to set as the title image; may be <code>null</code>.
     */
    public final void setTitleImageFilename(String imageFilename) {
        this.titleImageFilename = imageFilename;
    }
    
}
