/*
 * Freehand sketch variant of the scribble screen with no background drawable, offering accept,
 * clear and undo, and exchanging data under its own EXTRA_DATA key.
 */
package uk.co.dralaza.mobile.workmobile.android;

import android.graphics.drawable.Drawable;

import java.util.Arrays;
import java.util.List;

import uk.co.dralaza.mobile.ui.Command;
import uk.co.dralaza.mobile.workmobile.ScreenCommands;

public class SketchActivity extends ScribbleActivity {
    public static final int EDIT_SKETCH_REQUEST = 0;
    public static final String EXTRA_DATA = "uk.co.dralaza.mobile.workmobile.android.SketchActivity.Data";

    @Override
    protected Drawable getBackgroundDrawable() {
        return null;
    }

    @Override
    protected List<Command> getCommands() {
        return Arrays.asList(new Command[]{ScreenCommands.ACCEPT, ScreenCommands.CLEAR, ScreenCommands.UNDO});
    }

    @Override
    protected String getDataKey() {
        return EXTRA_DATA;
    }
}
