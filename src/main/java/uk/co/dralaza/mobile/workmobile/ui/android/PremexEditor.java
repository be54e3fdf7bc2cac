/*
 * Activity that lets the user edit the HTML of the FormattedTextEditor currently in action as
 * plain text, with a live character count checked against the model's maximum size. setupViews
 * loads the text and starts a Timer. Its ReloadTimer task refreshes the count and reschedules
 * itself about every second until the finished flag is set. Done writes the text back through
 * setNewHtmlPremex only when it fits. Done, Cancel and onDestroy all set finished, which ends the
 * count loop.
 */
package uk.co.dralaza.mobile.workmobile.ui.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.workmobile.android.R;
import uk.co.dralaza.mobile.workmobile.ui.android.components.FormattedTextEditor;

public class PremexEditor extends Activity {

	EditText textInput = null;
	TextView charCountView = null;
	
	boolean finished = false;

	// Refreshes the character count and reschedules itself until the editor is finished
	class ReloadTimer extends TimerTask {
		/**
		 * Runs on the Timer's own thread, so the label is changed through a Runnable handed to
		 * runUITask instead of directly. With a maximum of 100 and 120 characters typed, the label
		 * reads "120 characters of 100 MAX CHARACTER SIZE EXCEEDED!" in red.
		 */
		public void run() {

			PremexEditor editText = PremexEditor.this;

			editText.reloading = true;

			try {
				String text = editText.textInput.getText().toString();

				int cnt = text.length();
				text = cnt + " characters of " + FormattedTextEditor.editorInAction.getModel().getMaxSize();

				final int color;
				if(cnt > FormattedTextEditor.editorInAction.getModel().getMaxSize()) {
					text += " MAX CHARACTER SIZE EXCEEDED!";
					color = Color.RED;
				}
				else
					color = Color.BLACK;
				final String t = text;
				Runnable task = new Runnable() {
					public void run() {
						PremexEditor.this.charCountView.setTextColor(color);
						PremexEditor.this.charCountView.setText(t);
					}
				};

				Application.getDisplayManager().runUITask(task);
			}
			catch(final Exception e) {				
			}
			editText.reloading = false;
			if(editText.finished == false) {
				// Each pass cancels the old Timer, replaces it with a new one and schedules a
				// single run one second later.
				editText.reloadTask = editText.new ReloadTimer();
				try {
					editText.reloadTimer.cancel();
				} catch(Exception e) {}
				editText.reloadTimer = new Timer();
				editText.reloadTimer.schedule(editText.reloadTask, 1000);
			}
		}
	}
	
	boolean reloading;
	ReloadTimer reloadTask = null;
	Timer reloadTimer = null;
			
	void setupViews() {
		
		textInput = (EditText)findViewById(R.id.text_input);
		
		if(textInput != null) {
			textInput.setMinLines(20);
			textInput.setGravity(Gravity.TOP | Gravity.LEFT);
			if(FormattedTextEditor.editorInAction != null)
				textInput.setText(FormattedTextEditor.editorInAction.getActualHtml());
		}
		charCountView = (TextView)this.findViewById(R.id.char_count);
		charCountView.setText("Max character count : " + FormattedTextEditor.editorInAction.getModel().getMaxSize());
		
		reloadTask = new ReloadTimer();
		try {
			// On the first call reloadTimer is still null; the resulting exception is swallowed,
			// and a new Timer is created whose first refresh comes after two seconds.
			reloadTimer.cancel();
		} catch(Exception e) {}
		reloadTimer = new Timer();
		reloadTimer.schedule(reloadTask, 2000);
    	
	}
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("");
        setContentView(R.layout.premex_editor);
        this.setupViews();
    }
    
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.back_only, menu);
        // The inflated back_only entries are cleared at once, leaving Done at index 0 and Cancel
        // at index 1 as always-visible actions.
        menu.clear();
        menu.add("Done");
        menu.add("Cancel");
        menu.getItem(0).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.getItem(1).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }
    
    public boolean onOptionsItemSelected(MenuItem item) {
    	try {
		    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		    imm.hideSoftInputFromWindow(super.getCurrentFocus().getWindowToken(), 0);
		    imm.hideSoftInputFromWindow(textInput.getWindowToken(), 0);
    	} catch(Exception e) {}

    	// Items are told apart by their title text; any item whose text lacks Done acts as Cancel
    	// and closes without saving.
    	if(item.toString().indexOf("Done") != -1) {
    		if(FormattedTextEditor.editorInAction != null) {
    			if(textInput.getText().toString().length() > FormattedTextEditor.editorInAction.getModel().getMaxSize()) {
    				// The activity stays open with the text unchanged so the user can shorten it.
    				Application.getDisplayManager().showInformation("Cannot save as text too long");    				
    				return super.onOptionsItemSelected(item);
    			}
    			finished = true;
				FormattedTextEditor.editorInAction.setNewHtmlPremex(this.textInput.getText().toString());
	    		super.finish(); 
    		}
    	}
    	else {
    		finished = true;
    		super.finish();
    	}
    		
    	return super.onOptionsItemSelected(item);
    }
    
    /**
     * Called when the activity comes to the foreground
     */
    public void onResume() {
		super.onResume();
    }

    @Override
    protected void onDestroy() {
		finished = true;
		try {
			reloadTimer.cancel();
		} catch(Exception e) {}
		super.onDestroy();
    }
	
}
