/*
 * Base Activity that passes menu creation, menu preparation, item selection, key presses, back
 * presses, content changes and orientation changes to a MenuHelper built for this activity. The
 * command getters and setters read and write that same helper, so a screen's commands live in it
 * rather than in the activity. It also toggles the keep-screen-on flag through a shared static
 * handler and renders the current form into a bitmap.
 */
package uk.co.dralaza.mobile.workmobile.android;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import java.util.Vector;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.menus.MenuHelper;
import uk.co.dralaza.mobile.ui.Command;
import uk.co.dralaza.mobile.workmobile.ui.android.CommandListener;
import uk.co.dralaza.mobile.workmobile.ui.android.Form;
import uk.co.dralaza.mobile.workmobile.ui.android.MainMenuScreen;

/**
 * Provides menu support via common code.
 */
public class WorkMobileActivity extends Activity
{
	/**
	 * Static, so every instance posts to the same handler, which is bound to the looper of the
	 * thread that first initialises this class.
	 */
	public static Handler handler = new Handler() ;
	/**
	 * Created during field initialisation with this activity, so it exists before onCreate and
	 * every delegating method below can use it.
	 */
	private final MenuHelper menuHelper = MenuHelper.createMenuHelper(this);

	protected final void copySettingsFrom(final WorkMobileActivity otherActivity)
	{
		// Copies the other activity's helper settings into this one, for example when one screen
		// replaces another.
		menuHelper.copySettings(otherActivity.menuHelper);
	}

	protected final MenuHelper getMenuHelper()
	{
		return menuHelper;
	}

	public void clearCommands()
	{
		menuHelper.clearCommands();
	}

	public Command getBackCommand()
	{
		return menuHelper.getBackCommand();
	}

	public CommandListener getCommandListener()
	{
		return menuHelper.getCommandListener();
	}

	@SuppressWarnings("unchecked")
	public Vector getCommandsAsVector() 
	{ 
		try
		{
			// Returns null if getCommands throws or its result is not a Vector.
			return (Vector) menuHelper.getCommands();
		}
		catch(Exception e){
			return null;
		}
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
	public void onBackPressed()
	{
		// The helper gets the first chance at Back; default handling runs only when it returns
		// false.
		if (!menuHelper.handleBack())
			super.onBackPressed();
	}

	/**
	 * Starts at 0, the undefined orientation, so the first change to a real orientation always
	 * notifies the helper.
	 */
	private int orientation = 0 ;

	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
		if (this.orientation != newConfig.orientation){
			this.orientation = newConfig.orientation ;
			menuHelper.onOrientationChanged();
		}
		// Checks the orientation of the screen
		if (Application.getDisplayManager().getScreen() instanceof MainMenuScreen){
			try {
				((MainMenuScreen)Application.getDisplayManager().getScreen()).orientationChanged(newConfig);
			}
			catch(Exception e){
			}
		}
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
		// The helper is set up before the framework's onCreate runs.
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
		// The framework sees the key only when the helper does not consume it.
		return menuHelper.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
	}


	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{

		// Item selection is decided by the helper alone; the superclass is never consulted.
		return menuHelper.onOptionsItemSelected(item);
	}

	@
	Override
	public boolean onPrepareOptionsMenu(final Menu menu)
	{
		menuHelper.onPrepareOptionsMenu(menu);
		// The helper adjusts the menu first, and the superclass result then decides whether it is
		// shown.
		return super.onPrepareOptionsMenu(menu);
	}

	public void printForm()
	{
		try {
			// Access the views
			View rootView = this.getWindow().getDecorView().getRootView() ;
			// The form_content view is drawn if the layout has one; otherwise the whole window is
			// drawn.
			View rootContainer = rootView.findViewById(R.id.form_content);

			if (rootContainer != null) {
				rootView = rootContainer ;
			}

			//Create a Bitmap with the dimensions of the View
			Bitmap bitmap = Bitmap.createBitmap(rootView.getWidth(),  rootView.getHeight(), Bitmap.Config.ARGB_8888);

			//Get the views' Canvas to draw within the Bitmap
			Canvas canvas = new Canvas(bitmap);

			//Render the view (and all subviews) into the bitmap
			rootView.draw(canvas);

			String screenName = Form.title ;
		}
		catch(Exception e) {
			// Any failure shows the print-problem message; for example, a view that is still 0 by
			// 0 makes createBitmap throw.
			Application.getDisplayManager().showInformation(Application.getText("APP_PRINT_PROBLEM"));
		}
	}

	// set or clear the keep-screen-on flag via the shared handler
	public void setForceScreenOn(final boolean on) 
	{
		Runnable func = new Runnable() {

			@Override
			public void run() {

				if (on)
				{
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
				else {
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

				}

			}
		} ;
		// The flag change runs later on the shared handler's thread, not on the caller's thread.
		handler.post(func) ;
	}

	public void setCommandListener(final CommandListener command)
	{
		menuHelper.setCommandListener(command);
	}

	public void setCommands(final Iterable<Command> commands)
	{
		menuHelper.setCommands(commands);
	}

	@SuppressWarnings("unchecked")
	public void setCommandsFromVector(final Vector commands)
	{
		menuHelper.setCommandsFromVector(commands);
	}

}
