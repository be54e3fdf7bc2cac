/*
 * ListActivity version of the menu plumbing: menu creation, preparation, item selection, key
 * presses, content changes and command lists are all passed to a MenuHelper built for this
 * activity when its fields initialise. The command getters and setters read and write that same
 * helper, so list screens share the menu behaviour of the plain activity base. Back presses,
 * orientation changes, printing and the screen-on flag are not handled here.
 */
package uk.co.dralaza.mobile.workmobile.android;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import java.util.List;

import uk.co.dralaza.mobile.menus.MenuHelper;
import uk.co.dralaza.mobile.ui.Command;
import uk.co.dralaza.mobile.workmobile.ui.android.CommandListener;

public class WorkMobileListActivity extends ListActivity
{
	private final MenuHelper menuHelper = MenuHelper.createMenuHelper(this);

	public void clearCommands()
	{
		menuHelper.clearCommands();
	}

	public Command getBackCommand()
	{
		return menuHelper.getBackCommand();
	}

	public Command getDefaultCommand()
	{
		return menuHelper.getDefaultCommand();
	}

	public boolean hasActionBar()
	{
		return menuHelper.hasActionBar();
	}

	@Override
	public void onContentChanged()
	{
		super.onContentChanged();
		menuHelper.onContentChanged();
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		// As in the plain activity base, the helper is set up before the framework's onCreate.
		menuHelper.onCreate();
		super.onCreate(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		return menuHelper.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event)
	{
		// The framework handles the key only if the helper leaves it unconsumed.
		return menuHelper.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		// Selection is decided entirely by the helper, without the superclass.
		return menuHelper.onOptionsItemSelected(item);
	}

	@
	Override
	public boolean onPrepareOptionsMenu(final Menu menu)
	{
		menuHelper.onPrepareOptionsMenu(menu);
		return super.onPrepareOptionsMenu(menu);
	}

	public void setCommandListener(final CommandListener command)
	{
		menuHelper.setCommandListener(command);
	}

	public void setCommands(final List<Command> commands)
	{
		menuHelper.setCommands(commands);
	}


}
