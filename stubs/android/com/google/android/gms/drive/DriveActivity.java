// Stand-in for the Drive screens of Google Play services (not served on Maven Central), started by
// the IntentSenders of CreateFileActivityBuilder and OpenFileActivityBuilder. Creating reports the
// file already saved; opening lets the user pick one of the Drive folder's files of the asked MIME
// types. Either way the result carries the file's DriveId.
package com.google.android.gms.drive;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class DriveActivity extends Activity {
	static final String EXTRA_CREATED = "com.google.android.gms.drive.CREATED";
	static final String EXTRA_MIME_TYPES = "com.google.android.gms.drive.MIME_TYPES";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String created = getIntent().getStringExtra(EXTRA_CREATED);
		if (created != null) {
			finishWith(created);
			return;
		}
		List<String> mimeTypes = Arrays.asList(getIntent().getStringArrayExtra(EXTRA_MIME_TYPES));
		final List<String> names = new ArrayList<String>();
		File[] files = Drive.folder(this).listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			if (files[i].isFile() && mimeTypes.contains(URLConnection.guessContentTypeFromName(files[i].getName()))) {
				names.add(files[i].getName());
			}
		}
		Collections.sort(names);
		new AlertDialog.Builder(this).setTitle("Google Drive")
				.setItems(names.toArray(new String[names.size()]), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finishWith(names.get(which));
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				}).show();
	}

	private void finishWith(String name) {
		setResult(RESULT_OK, new Intent().putExtra(OpenFileActivityBuilder.EXTRA_RESPONSE_DRIVE_ID, new DriveId(name)));
		finish();
	}
}
