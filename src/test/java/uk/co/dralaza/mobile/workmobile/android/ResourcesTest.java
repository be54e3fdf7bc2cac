package uk.co.dralaza.mobile.workmobile.android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import uk.co.dralaza.mobile.AppTestRunner;
import uk.co.dralaza.mobile.TestApp;
import uk.co.dralaza.mobile.workmobile.android.camera.CameraActivity;
import uk.co.dralaza.mobile.workmobile.ui.android.PremexEditor;

/**
 * Each activity of the manifest can be created, and each layout inflated, in the started app.
 */
@RunWith(AppTestRunner.class)
public class ResourcesTest {

	/**
	 * Activities that open only on their caller's state: the rich text editor on the editor in use, the
	 * Drive stand-in's picker on the Drive activity's request (DriveBackupRestoreTest starts it so).
	 */
	private static final List<String> BY_CALLER_ONLY = Arrays.asList(PremexEditor.class.getName(), "com.google.android.gms.drive.DriveActivity");

	@Test
	public void activitiesStartAndLayoutsInflate() throws Exception {
		MainActivity main = TestApp.start();
		ActivityInfo[] activities = main.getPackageManager().getPackageInfo(main.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
		assertTrue(activities.length > 10);
		for (ActivityInfo info : activities) {
			Class<? extends Activity> type = Class.forName(info.name).asSubclass(Activity.class);
			// Started as the app starts them: by an intent with extras, the camera's with its format.
			Intent intent = new Intent(main, type).putExtras(new Bundle())
					.putExtra(CameraActivity.EXTRA_FILE_FORMAT, Bitmap.CompressFormat.JPEG).putExtra(CameraActivity.EXTRA_IMAGE_QUALITY, 80);
			if (!BY_CALLER_ONLY.contains(info.name)) {
				assertNotNull(info.name, Robolectric.buildActivity(type, intent).create().get());
			}
		}
		LayoutInflater inflater = LayoutInflater.from(main);
		for (Field layout : R.layout.class.getFields()) {
			assertNotNull(layout.getName(), inflater.inflate(layout.getInt(null), null));
		}
	}
}
