/*
 * Lets the user pick a zip backup in the system document picker, asks them to confirm, then passes
 * the chosen document's stream to WMRestoreOperationAnd to unpack. doRestoreOperation registers a
 * one-shot activity result listener with the shared ApplicationWrapper and then starts the picker.
 * The listener removes itself on its first result with the matching request code. It only goes on
 * when the result is RESULT_OK. Confirming opens the document through the main activity's content
 * resolver and closes the stream after the unzip, whether or not the unzip threw.
 */
package uk.co.dralaza.mobile.workmobile.ui.android;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.ui.DisplayManager;
import uk.co.dralaza.mobile.ui.MainMenuScreen;
import uk.co.dralaza.mobile.ui.UserAction;
import uk.co.dralaza.mobile.ui.UserActionListener;
import uk.co.dralaza.mobile.ui.UserActionSource;
import uk.co.dralaza.mobile.workmobile.android.ActivityResultListener;
import uk.co.dralaza.mobile.workmobile.android.ApplicationWrapper;
import uk.co.dralaza.mobile.workmobile.android.MainActivity;
import uk.co.dralaza.mobile.workmobile.restore.WMRestore;

public class WMRestoreDialogAnd extends WMRestore 
{ 
	private uk.co.dralaza.mobile.workmobile.ui.android.WMRestoreOperationAnd wmRestoreOperation;
	private android.app.Application mApp;

	/**
	 * Request code passed to startActivityForResult and checked in the listener, so results for
	 * activities started with other codes are ignored.
	 */
	private final static int INTENT_CODE = 63634;
	private final ApplicationWrapper app;

	public WMRestoreDialogAnd(ApplicationWrapper app) 
	{
		this.app=app;
		DisplayManager.setUltimateBlockKeyboard(false);	
	}	


	
	@Override
	public void doRestoreOperation()
	{
		// A new operation object is built on each call, so no state carries over from an earlier
		// restore.
		wmRestoreOperation = new WMRestoreOperationAnd(app, mApp);
		
		// Shared static flag marking that a backup or restore is under way; it is set before the
		// picker opens.
		MainMenuScreen.isBackingUpOrRestoring = true;
		DisplayManager  displayManager = Application.getDisplayManager();
		ApplicationWrapper  appInstance = ApplicationWrapper.getAppInstance();
		final MainActivity mainActivity = appInstance.getMainActivity();

		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		Intent chooser = Intent.createChooser(intent, Application.getText("APP_IMPORT_FROM"));
        
		// Limits the documents the picker offers to the application/zip MIME type.
		intent.setType("application/zip");

		// A one-element array lets the anonymous listener refer to itself so it can unregister,
		// because a local variable is not yet assigned inside its own initializer.
		final ActivityResultListener [] listeners = new ActivityResultListener[1];
		listeners[0] = new ActivityResultListener() {

			@Override
			public void onActivityResult(int requestCode, int resultCode, Intent data)
			{
				if (requestCode == INTENT_CODE)
				{
					// The listener is removed before the result code is checked, so a cancelled
					// pick also unregisters it and a later result cannot start a second restore.
					appInstance.removeActivityResultListener(listeners[0]);
					if (resultCode == Activity.RESULT_OK)
					{
						final Uri uri = data.getData();
						displayManager.showPrompt(Application.getText("COMMON_RESTORE_CONFIRM"), Application.getText("COMMON_OK"), Application.getText("COMMON_CANCEL"), new UserActionListener()
						{
							@Override	public boolean	isBusy()											{return false;}
							
							@Override	
							public void userAction(UserAction userAction, UserActionSource ua)
							{
								if (userAction == DisplayManager.CONFIRMATION_OK)
								{
									ContentResolver cr = mainActivity.getContentResolver();
									try {
										InputStream is = cr.openInputStream(uri);
										try {
											// If the unzip throws anything, the stream is closed
											// and the throwable is rethrown. unzipFiles catches
											// its own IOExceptions, so the outer catch mostly sees
											// failures from opening or closing the stream.
											wmRestoreOperation.unzipFiles(is);
										} catch (Throwable t) {
											if (is != null) {
												try { is.close(); } catch (Throwable t1) {}
											}
											throw t;
										}
										if (is != null) {
											is.close();
										}

									}catch (IOException e) {
										displayManager.showError(e);
										Application.log(1000, "Failed to restore backup.", e );
									}
								}
								else if (userAction == DisplayManager.CONFIRMATION_CANCEL)
								{
									// Cancelling only clears the prompt; nothing has been opened
									// or written at this point.
									displayManager.clearDialogue();
								}
							}
						});
					}
				}
			}
		};

		// The listener is registered before the picker starts, so the result cannot come back
		// while no listener is watching.
		appInstance.addActivityResultListener(listeners[0]);
		mainActivity.startActivityForResult(chooser, INTENT_CODE);	
	}
}
