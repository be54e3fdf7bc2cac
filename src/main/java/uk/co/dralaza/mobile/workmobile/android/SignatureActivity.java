/*
 * Signature variant of the scribble screen: it draws over a watermark bitmap, offers accept and
 * clear but no undo, and exchanges its data under EXTRA_DATA.
 */
package uk.co.dralaza.mobile.workmobile.android;

import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.Arrays;
import java.util.List;

import uk.co.dralaza.mobile.ui.Command;
import uk.co.dralaza.mobile.workmobile.ScreenCommands;

public final class SignatureActivity extends ScribbleActivity {
    public static final int EDIT_SIGNATURE_REQUEST = 0;
    /**
     * Serves both as the intent extra that seeds the panel and as the result extra returned on
     * accept.
     */
    public static final String EXTRA_DATA = "uk.co.dralaza.mobile.workmobile.android.SignatureActivity.Data";

    @Override
    protected Drawable getBackgroundDrawable() {
        return new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.drawable.drawingwatermark));
    }

    @Override
    protected List<Command> getCommands() {
        return Arrays.asList(new Command[]{ScreenCommands.ACCEPT, ScreenCommands.CLEAR});
    }

    @Override
    protected String getDataKey() {
        return EXTRA_DATA;
    }
}
