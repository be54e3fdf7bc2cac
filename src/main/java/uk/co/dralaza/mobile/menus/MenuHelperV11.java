/*
 * Shows commands in the action bar on platform level 11 and up. Each refresh sorts the command
 * list with DefaultComparator and invalidates the options menu, so the platform rebuilds it
 * through the base class callbacks; item ids are list indexes after sorting. The legacy button bar
 * is hidden whenever the content changes.
 */
package uk.co.dralaza.mobile.menus;

import android.annotation.TargetApi;
import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.util.Comparator;

import uk.co.dralaza.mobile.ui.Command;
import uk.co.dralaza.mobile.workmobile.ScreenCommands;
import uk.co.dralaza.mobile.workmobile.android.IconFactory;
import uk.co.dralaza.mobile.workmobile.android.R;

@TargetApi(11)
class MenuHelperV11 extends MenuHelper {

    /**
     * Puts the default command first, then the back command, then the rest in descending Command
     * order; example: with default D and back B, the list [X, B, D] sorts to [D, B, X].
     */
    private class DefaultComparator implements Comparator<Command> {
        @Override
        public int compare(Command lhs, Command rhs) {
            if (lhs == getDefaultCommand())
                return -1;
            if (rhs == getDefaultCommand())
                return 1;
            if (lhs == getBackCommand())
                return -1;
            if (rhs == getBackCommand())
                return 1;
            return -(lhs.compareTo(rhs));
        }
    }

    private Comparator<Command> commandComparator;

    MenuHelperV11(Activity activity) {
        super(activity);
    }

    @Override
    protected void populateMenu(Menu menu) {
        final IconFactory iconFactory = new IconFactory(getActivity().getApplication());

        // Clearing first stops a repeated populate from adding each command twice, since
        // onPrepareOptionsMenu in the base class calls this on an already filled menu.
        menu.clear();
        int order = 0;
        for (Command cmd : getCommands()) {
            // The value named groupId is passed as the item order, not the group: LIBRARY keeps 0,
            // PAGE_PREVIOUS 1, PAGE_NEXT 2 and everything else 3, so the library command comes
            // before the paging commands and those before the rest.
            int groupId = 0;
            if (cmd == ScreenCommands.PAGE_NEXT)
                groupId = 2;
            else if (cmd == ScreenCommands.PAGE_PREVIOUS)
                groupId = 1;
            else if (cmd != ScreenCommands.LIBRARY)
                groupId = 3;
            MenuItem mi = menu.add(Menu.NONE, order++, groupId, cmd.getCaption());
            if (cmd.hasIconHint()) {
                mi.setIcon(iconFactory.getIcon(cmd.getIconId()));
            }
            int showAsAction = MenuItem.SHOW_AS_ACTION_IF_ROOM;
            // The default, back and two save commands are always placed in the bar; others appear
            // there only if there is room.
            if (cmd == getDefaultCommand() || cmd == getBackCommand() || cmd == ScreenCommands.SAVE || cmd == ScreenCommands.SAVE_AS_DRAFT)
                showAsAction = MenuItem.SHOW_AS_ACTION_ALWAYS;
            mi.setShowAsAction(showAsAction);
        }
    }

    @Override
    public boolean hasActionBar() {
        return getActivity().getActionBar() != null;
    }

    @Override
    protected void refreshMenu() {
        if (commandComparator == null)
            commandComparator = new DefaultComparator();
        sortCommands(commandComparator);
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onContentChanged() {
        final ViewGroup buttonBar = (ViewGroup)getContentView().findViewById(R.id.buttonbar);
        if (buttonBar != null)
            buttonBar.setVisibility(View.GONE);
    }

    /**
     * Posts a full rebuild of the last menu given to the base class to the UI thread, so the items
     * are laid out again after rotation; nothing happens before a menu exists.
     */
    @Override
    public void onOrientationChanged() {
        super.onOrientationChanged();
        final Menu currentMenu = getMenu();
        if (currentMenu != null) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    currentMenu.close();
                    currentMenu.clear();
                    populateMenu(currentMenu);
                }
            });
        }
    }
}
