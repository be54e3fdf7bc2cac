/*
 * Android view for a text screen. prepare builds a frame holding a scrolling TextView and appends
 * each text of the base screen, each followed by a blank line. When the screen is shown, its
 * listener puts either Back, plus the screen's extra command if one is set, or no commands on the
 * main activity. It also routes command selections to selected, which passes them on through send.
 */
package uk.co.dralaza.mobile.workmobile.ui.android;

import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Arrays;

import uk.co.dralaza.mobile.ui.Command;
import uk.co.dralaza.mobile.ui.Screen;
import uk.co.dralaza.mobile.ui.ScreenDisplayedListener;
import uk.co.dralaza.mobile.ui.UserAction;
import uk.co.dralaza.mobile.workmobile.ScreenCommands;
import uk.co.dralaza.mobile.workmobile.android.ApplicationWrapper;
import uk.co.dralaza.mobile.workmobile.android.R;
import uk.co.dralaza.mobile.workmobile.android.WorkMobileActivity;

public class TextScreen extends uk.co.dralaza.mobile.ui.TextScreen implements CommandListener {
	private final ApplicationWrapper app;
	private FrameLayout peer;
	private boolean displayedListenerAdded;
	
	public TextScreen(ApplicationWrapper app) {
		this.app = app;
	}
	
	public Object getPeer() { return this.peer; }

	public void prepare() {
		if(this.peer != null) return;
		
		this.peer = new FrameLayout(app.getMainActivity());
		this.peer.setHorizontalScrollBarEnabled(true);
				
		final ScrollView scrollView = new ScrollView(app.getMainActivity());
		peer.addView(scrollView);
		
		final TextView text = new TextView(app.getMainActivity());
		text.setTextAppearance(app.getMainActivity(), R.style.WorkMobileText);
		scrollView.addView(text);
		
		// The flag is not reset by unprepare, so later prepare calls that rebuild the view
		// register the listener only once.
		if(!displayedListenerAdded) {
		displayedListenerAdded = true;
		this.addDisplayedListener(new ScreenDisplayedListener() {
			public void screenDisplayed(Screen displayed) {

				final WorkMobileActivity mainActivity = app.getMainActivity();
				
				if(hasBack()) {
					mainActivity.setCommands(command == null ? Arrays.asList(new Command[]{ScreenCommands.BACK}) : Arrays.asList(new Command[]{ScreenCommands.BACK, command}));
				}
				else {
					mainActivity.clearCommands();
				}
				mainActivity.setCommandListener(TextScreen.this);
			}
		});
		}

		// Two texts A and B become A, a blank line, B and a trailing blank line.
		for(int i = 0; i < super.getCount(); i++)
			text.append(super.getText(i) + "\n\n");
	}
	
	public void selected(Command command) {
		UserAction action = command;

		// A command with a back hint is sent as ACTION_BACK, with the back transition turned on,
		// rather than as itself.
		if (command.hasBackHint()) {
			uk.co.dralaza.mobile.ui.DisplayManager.setUseBackTransition(true);
			action = ACTION_BACK;
		} 
		
		this.send(action);
	}
	
	public void unprepare() { 
		this.peer = null; 
	}
}
