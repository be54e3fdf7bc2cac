/*
 * Base screen for drawing on a full-screen ScribblePanel and handing the drawing back as a string.
 * Subclasses supply the background, the command set, and the key under which data is read from the
 * launching intent and written to the result intent. The drawing survives recreation through the
 * saved-state bundle, and commands arrive through selected.
 */
package uk.co.dralaza.mobile.workmobile.android;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.List;

import uk.co.dralaza.mobile.ui.Command;
import uk.co.dralaza.mobile.workmobile.ScreenCommands;
import uk.co.dralaza.mobile.workmobile.ui.android.CommandListener;
import uk.co.dralaza.mobile.workmobile.ui.drawing.android.ScribblePanel;

public abstract class ScribbleActivity extends WorkMobileActivity implements CommandListener {
    private static final String KEY_WORKING_DATA = "WorkingData";
    protected LinearLayout container;
    protected ScribblePanel scribblePanel;

    protected abstract Drawable getBackgroundDrawable();

    protected abstract List<Command> getCommands();

    protected abstract String getDataKey();

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // -1 is MATCH_PARENT, so the panel and its container fill the screen in both directions.
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(-1, -1);
        // A new activity instance starts with a null container, so the panel is built here and
        // seeded from the intent extra; a missing or empty string leaves it blank.
        if (this.container == null) {
            this.container = new LinearLayout(this);
            this.scribblePanel = new ScribblePanel(this, getBackgroundDrawable());
            this.scribblePanel.setScaleType(ImageView.ScaleType.FIT_XY);
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                String data = extras.getString(getDataKey());
                if (data != null && data.length() > 0) {
                    this.scribblePanel.setData(data);
                }
            }
            this.container.addView(this.scribblePanel, layoutParams);
        }
        setContentView(this.container, layoutParams);
        // Saved state is applied after the intent data, so after recreation the drawing in
        // progress replaces the initial one. The literal key matches KEY_WORKING_DATA, and any
        // failure keeps the intent's data.
        if (bundle != null) {
            try {
                if (bundle.containsKey("WorkingData")) {
                    this.scribblePanel.setData(bundle.getString("WorkingData"));
                }
            } catch (Exception unused) {
            }
        }
        setCommands(getCommands());
        setCommandListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        try {
            bundle.putString(KEY_WORKING_DATA, this.scribblePanel.getData());
        } catch (Exception unused) {
        }
    }

    @Override
    public void selected(Command command) {
        // Commands are compared by identity. ACCEPT returns the panel's data under the same key
        // the intent used, with RESULT_OK (-1), and closes the screen.
        if (command == ScreenCommands.ACCEPT) {
            Intent intent = new Intent();
            intent.putExtra(getDataKey(), this.scribblePanel.getData());
            super.setResult(-1, intent);
            super.finish();
        } else if (command == ScreenCommands.CLEAR) {
            this.scribblePanel.clear();
        } else if (command == ScreenCommands.UNDO) {
            this.scribblePanel.undo();
        }
    }
}
