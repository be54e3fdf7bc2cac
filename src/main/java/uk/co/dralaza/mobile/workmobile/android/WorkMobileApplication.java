/*
 * Creates one ApplicationWrapper with this application when constructed; getApplicationWrapper
 * returns that same object on every call.
 */
package uk.co.dralaza.mobile.workmobile.android;

import android.app.Application;

/**
 * Application that owns a single ApplicationWrapper.
 */
public class WorkMobileApplication extends Application {
	
    private final ApplicationWrapper appWrapper = new ApplicationWrapper(this);

    public ApplicationWrapper getApplicationWrapper() {
    	return appWrapper;
    }
}
