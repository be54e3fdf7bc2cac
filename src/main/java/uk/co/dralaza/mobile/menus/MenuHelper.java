/*
 * Keeps one screen's list of commands and turns it into an Android options menu, choosing a
 * default and a back command from the list by their hints. A factory picks a subclass by platform
 * level. Each subclass draws the menu in populateMenu and reacts to list changes in refreshMenu.
 * setCommands and clearCommands do their work through runOnUiThread, and setCommands marks the
 * menu dirty so onPrepareOptionsMenu rebuilds it. Menu item ids are indexes into the command list,
 * and onOptionsItemSelected uses them to map a selected item back to a command for the listener.
 */
package uk.co.dralaza.mobile.menus;

import android.app.Activity;
import android.os.Build;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Vector;

import uk.co.dralaza.mobile.ui.Command;
import uk.co.dralaza.mobile.workmobile.ui.android.CommandListener;

public abstract class MenuHelper {

    /**
     * The subclasses' populateMenu uses each command's index here as its menu item id, and
     * onOptionsItemSelected looks the command up by that index.
     */
    private final Vector<Command> commands = new Vector<>();
    private final Activity activity;
    /**
     * Set when the command list changes; onPrepareOptionsMenu repopulates only while it is set.
     */
    private boolean dirtyMenu = false;
    private Menu menu;
    private CommandListener listener;
    private Command defaultCommand;
    private Command backCommand;

    MenuHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Resets both chosen commands along with the list, so a default or back command from an
     * earlier list is not kept when new commands arrive; an open menu is closed before it is
     * emptied.
     */
    private void clearCommandsUiThread() {
        defaultCommand = null;
        backCommand = null;
        commands.clear();
        if (menu != null) {
            menu.close();
            menu.clear();
        }
    }

    /**
     * Example: SDK 13 gets MenuHelperV11, SDK 14 and above gets MenuHelperV14, and anything below
     * 11 gets the button-bar MenuHelperLegacy.
     */
    public static MenuHelper createMenuHelper(Activity activity) {
        int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion >= 14)
            return new MenuHelperV14(activity);
        else if (sdkVersion >= 11)
            return new MenuHelperV11(activity);
        else
            return new MenuHelperLegacy(activity);
    }

    public final void clearCommands() {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                clearCommandsUiThread();
            }
        });
    }

    /**
     * setCommands hands its work to runOnUiThread, which runs it at once on the UI thread and
     * otherwise later; its runnable calls refreshMenu itself after filling the list.
     */
    public final void copySettings(MenuHelper other) {
        setCommands(other.getCommands());
        setCommandListener(other.getCommandListener());
        refreshMenu();
    }

    public final Command getBackCommand() {
        return backCommand;
    }

    public final CommandListener getCommandListener() {
        return listener;
    }

    public final Iterable<Command> getCommands() {
        return commands;
    }

    public final Command getDefaultCommand() {
        return defaultCommand;
    }

    protected abstract void populateMenu(Menu menu2);

    /**
     * Returns false when either the listener or the back command is missing, leaving the back
     * action unhandled.
     */
    public boolean handleBack() {
        if (listener != null && backCommand != null) {
            listener.selected(backCommand);
            return true;
        }
        return false;
    }

    public abstract boolean hasActionBar();

    protected final Activity getActivity() {
        return activity;
    }

    protected View getContentView() {
        return getActivity().findViewById(android.R.id.content);
    }

    protected final Menu getMenu() {
        return menu;
    }

    protected final void dispatchCommand(Command command) {
        if (listener != null && command != null) {
            listener.selected(command);
        }
    }

    protected abstract void refreshMenu();

    protected final void sortCommands(Comparator<Command> comparator) {
        Collections.sort(commands, comparator);
    }

    public abstract void onContentChanged();

    public void onCreate() {
    }

    /**
     * Returning false when populateMenu added no items means an empty command list shows no menu.
     */
    public final boolean onCreateOptionsMenu(Menu menu2) {
        menu = menu2;
        populateMenu(menu2);
        dirtyMenu = false;
        return menu2.size() > 0;
    }

    /**
     * A repeat count of zero limits this to the first key-down of a held back key, so holding the
     * key fires the back command once.
     */
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && listener != null
                && backCommand != null) {
            listener.selected(backCommand);
            return true;
        }
        return false;
    }

    /**
     * Ids outside the list range, for example from items not added by populateMenu, return false
     * and are left to other handlers.
     */
    public final boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId >= 0 && itemId < commands.size()) {
            dispatchCommand(commands.get(itemId));
            return true;
        }
        return false;
    }

    public void onOrientationChanged() {
    }

    /**
     * Repopulates only when setCommands has marked the list changed since the last build;
     * otherwise the existing items stay.
     */
    public void onPrepareOptionsMenu(Menu menu2) {
        menu = menu2;
        if (dirtyMenu) {
            populateMenu(menu2);
            dirtyMenu = false;
        }
    }

    public final void setCommandListener(CommandListener listener) {
        this.listener = listener;
    }

    /**
     * Rebuilds the list on the UI thread, then marks it dirty and calls refreshMenu so the
     * subclass redraws; a null argument just leaves the list empty.
     */
    public final void setCommands(final Iterable<Command> newCommands) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                clearCommandsUiThread();

                if (newCommands != null) {
                    Iterator<Command> ci = newCommands.iterator();
                    while (ci.hasNext()) {
                        Command command = ci.next();
                        commands.addElement(command);
                        // A hinted command replaces the current choice only if it compares
                        // greater, so defaults A then B with B.compareTo(A) > 0 leave B as the
                        // default; because of the else, a command with both hints only competes
                        // for default.
                        if (command.hasDefaultHint() && (defaultCommand == null || command.compareTo(defaultCommand) > 0)) {
                            defaultCommand = command;
                        } else if (command.hasBackHint() && (backCommand == null || command.compareTo(backCommand) > 0)) {
                            backCommand = command;
                        }
                    }
                }

                dirtyMenu = true;
                refreshMenu();
            }
        });
    }

    /**
     * Same selection as setCommands but for a raw Vector; each element is cast to Command, so any
     * other element type throws ClassCastException inside the runnable.
     */
    public final void setCommandsFromVector(final Vector newCommands) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                clearCommandsUiThread();

                if (newCommands != null) {
                    for (int i = 0; i < newCommands.size(); i++) {
                        Command command = (Command)newCommands.elementAt(i);
                        commands.addElement(command);
                        if (command.hasDefaultHint() && (defaultCommand == null || command.compareTo(defaultCommand) > 0)) {
                            defaultCommand = command;
                        } else if (command.hasBackHint() && (backCommand == null || command.compareTo(backCommand) > 0)) {
                            backCommand = command;
                        }
                    }
                }

                dirtyMenu = true;
                refreshMenu();
            }
        });
    }

}
