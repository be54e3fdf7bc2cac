/*
 * Shows commands on platforms without an action bar. Every command becomes an options menu item
 * whose id is its list index. The default and back commands are also shown as buttons in an
 * optional button bar inside the content view. Populating, refreshing and content changes each
 * rebind the buttons, so they follow the current default and back commands.
 */
package uk.co.dralaza.mobile.menus;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import uk.co.dralaza.mobile.ui.Command;
import uk.co.dralaza.mobile.workmobile.android.IconFactory;
import uk.co.dralaza.mobile.workmobile.android.R;

class MenuHelperLegacy extends MenuHelper {

    /**
     * These listeners look up the default or back command at click time, so a button dispatches
     * the current command even if the list changed since it was bound.
     */
    private final View.OnClickListener defaultListener = new View.OnClickListener() {
        public void onClick(View v) {
            dispatchCommand(getDefaultCommand());
        }
    };
    private final View.OnClickListener backListener = new View.OnClickListener() {
        public void onClick(View v) {
            dispatchCommand(getBackCommand());
        }
    };

    MenuHelperLegacy(Activity activity) {
        super(activity);
    }

    private void initButtons() {
        // The bar or either button may be absent from the layout, and missing views are skipped; a
        // button with no matching command is hidden with GONE.
        ViewGroup buttonBar = (ViewGroup)getContentView().findViewById(R.id.buttonbar);
        if (buttonBar != null) {
            final Button defaultButton = (Button)buttonBar.findViewById(R.id.button_default);
            if (defaultButton != null) {
                if (getDefaultCommand() != null) {
                    defaultButton.setText(getDefaultCommand().getCaption());
                    defaultButton.setOnClickListener(defaultListener);
                    defaultButton.setVisibility(View.VISIBLE);
                } else {
                    defaultButton.setVisibility(View.GONE);
                }
            }

            final Button backButton = (Button)buttonBar.findViewById(R.id.button_back);
            if (backButton != null) {
                if (getBackCommand() != null) {
                    backButton.setText(getBackCommand().getCaption());
                    backButton.setOnClickListener(backListener);
                    backButton.setVisibility(View.VISIBLE);
                } else {
                    backButton.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    protected void populateMenu(Menu menu) {
        final IconFactory iconFactory = new IconFactory(getActivity().getApplication());

        int order = 0;
        for (Command cmd : getCommands()) {
            // The running order value doubles as the item id, which onOptionsItemSelected uses as
            // the index into the command list.
            MenuItem mi = menu.add(Menu.NONE, order++, Menu.NONE, cmd.getCaption());
            if (cmd.hasIconHint()) { mi.setIcon(iconFactory.getIcon(cmd.getIconId())); }
        }

        initButtons();
    }

    @Override
    public boolean hasActionBar() {
        return false;
    }

    @Override
    protected void refreshMenu() {
        initButtons();
    }

    @Override
    public void onContentChanged() {
        initButtons();
    }

}
