/*
 * Adds to MenuHelperV11 a request, made in onCreate, to split the action bar when the screen is
 * narrow; no other behavior changes.
 */
package uk.co.dralaza.mobile.menus;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.Window;

@TargetApi(14)
public class MenuHelperV14 extends MenuHelperV11 {

    public MenuHelperV14(Activity activity) {
        super(activity);
    }

    @Override
    public void onCreate() {
        Window window = getActivity().getWindow();
        if (window != null)
            window.setUiOptions(ActivityInfo.UIOPTION_SPLIT_ACTION_BAR_WHEN_NARROW);
        super.onCreate();
    }

}
