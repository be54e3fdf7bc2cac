/*
 * Main activity that passes itself to the application wrapper in onCreate, asks for runtime
 * permissions and relays lifecycle events to listeners. Activity results go to the wrapper's
 * result listeners, and resume events go to the resumeListeners vector. Back presses go first to
 * the menu helper and then, if allowed, to the wrapper's exit. The static NETWORK_URL is filled
 * from resources in onCreate before setMainActivity is called.
 */
package uk.co.dralaza.mobile.workmobile.android;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.SparseIntArray;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.Iterator;
import java.util.Vector;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.workmobile.ui.android.ActivityResumeListener;

public class MainActivity extends WorkMobileActivity {
	Vector resumeListeners = new Vector();
	private ApplicationWrapper appWrapper;
	public MainActivity() {
		super();
		// Prepares a Looper when the constructing thread has none, so Handlers created on that
		// thread have a message queue.
		if (Looper.myLooper() == null) {
			Looper.prepare();
		}
	}

	/**
	 * Filled by requestAppPermissions with each request code and the string resource id passed
	 * with it.
	 */
	private SparseIntArray mEorrorString = new SparseIntArray();
    public static String NETWORK_URL;
    public static String getNetworkUrl(){
        return NETWORK_URL;
    }
	public void addResumeListener(ActivityResumeListener listener){
		resumeListeners.addElement(listener);
		
	}
	public boolean checkMemory() {
		long allocatedMem = 0;
		Runtime rt = Runtime.getRuntime();
		allocatedMem += rt.totalMemory() - rt.freeMemory();
		// Used memory is total minus free heap, and both figures become whole megabytes by integer
		// division. The result is true once used memory reaches 400 MB: 420 MB used returns true
		// and 399 MB returns false.
		long maxMemory = rt.maxMemory() / (1024 * 1024);;
		
		allocatedMem /= (1024* 1024);
		Application.log(800,  " used memory " + allocatedMem);
		Application.log(800,  " max heap size" + maxMemory);
		Application.log(800, " avail heap size " + ((maxMemory - allocatedMem)));
		return allocatedMem>=400;
	}
	 public ApplicationWrapper getApplicationWrapper() {
	        return appWrapper;
	    }
	protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		
		// Iterates a copy of the wrapper's listeners, so a listener that adds or removes listeners
		// during its callback does not disturb this loop.
		Vector freezable = new Vector(appWrapper.activityResultListeners());
		for (Iterator i = freezable.iterator(); i.hasNext();) {
	        	ActivityResultListener special = (ActivityResultListener)i.next();
	        	special.onActivityResult(requestCode, resultCode, data);
	        }
		
	}
	public void onBackPressed() {
		// super is never called, so when the menu helper does not take the press and exit is not
		// allowed, the back press is ignored.
		if (!getMenuHelper().handleBack()) {
            if (appWrapper.isExitAllowed()) {
                appWrapper.exit();
            }
        }
    }
	public void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
	      appWrapper = ((WorkMobileApplication) getApplication()).getApplicationWrapper();
        // Static, so getNetworkUrl works without an instance, but it stays null until some
        // instance has run onCreate. Set before setMainActivity starts the app, whose splash
        // thread reads it through BuildConfiguration.
        NETWORK_URL = getString(R.string.Network_URL);
	        appWrapper.setMainActivity(this);
	        requestAppPermissions(new
		                String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
		                Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.INTERNET,
		                Manifest.permission.ACCESS_NETWORK_STATE,Manifest.permission.ACCESS_FINE_LOCATION,
		                Manifest.permission.RECORD_AUDIO,Manifest.permission.READ_PHONE_STATE,
		                Manifest.permission.WAKE_LOCK, Manifest.permission.GET_ACCOUNTS},
		        R.string.annotate_edittext_hint,
		        100);
	}
	protected void onDestroy() {
		super.onDestroy();
		 appWrapper.getDisplayManager().clearDialogue();
	}
	public void onPermissionGranted(int requestCode) {
	}

	@Override
	public void onResume() {
		super.onResume();
		if(null!=resumeListeners) {
			// A NullPointerException, whether from a null entry or from inside handleResume, drops
			// that listener; i is stepped back so the entry that moves into its slot is still
			// called.
			for(int i=0; i<resumeListeners.size(); i++){
				try{
					ActivityResumeListener listener = (ActivityResumeListener)resumeListeners.elementAt(i);
					listener.handleResume();
				} catch(NullPointerException e){
					resumeListeners.remove(i);
					i--;
				}
			}
		}
	}
	/**
	 * Called on an activity recreated by the system: it takes over the menu commands and the
	 * resume listeners of the old one, whose screen the display manager has moved here.
	 */
	void takeOverFrom(MainActivity oldActivity) {
		copySettingsFrom(oldActivity);
		// The same Vector object is shared rather than copied, so later adds or removals through
		// either activity affect both.
		resumeListeners = oldActivity.resumeListeners;
	}
	public void removeResumeListener(ActivityResumeListener listener){
		resumeListeners.removeElement(listener);
		
	}
	public void requestAppPermissions(final String[] requestedPermissions,
			final int stringId, final int requestCode) {
		mEorrorString.put(requestCode, stringId);
		int permissionCheck = PackageManager.PERMISSION_GRANTED;
		boolean shouldShowRequestPermissionRationale = false;
		// PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum stays 0 only when every
		// permission is granted; with two denied it is -2 and the request is made.
		for (String permission : requestedPermissions) {
			permissionCheck = permissionCheck
					+ ContextCompat.checkSelfPermission(this, permission);
			shouldShowRequestPermissionRationale = shouldShowRequestPermissionRationale
					|| ActivityCompat.shouldShowRequestPermissionRationale(
							this, permission);
		}
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (shouldShowRequestPermissionRationale) {
				ActivityCompat
				.requestPermissions(
						MainActivity.this,
						requestedPermissions,
						requestCode);
			} else {
				ActivityCompat.requestPermissions(this,
						requestedPermissions, requestCode);
			}
		} else {
			// Reached only when every requested permission was already granted; the hook is empty
			// in this class.
			onPermissionGranted(requestCode);
		}
	}
}
