// Stand-in for Google Play services' Drive API entry point (not served on Maven Central); only the
// members the Drive activities call. The stand-in Drive keeps its files in a folder on the device
// (the app's private "drive" folder), so a backup written there can be restored.
package com.google.android.gms.drive;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Scope;

public final class Drive {
	public static final Api API = new Api("Drive.API");
	public static final Scope SCOPE_FILE = new Scope("https://www.googleapis.com/auth/drive.file");

	public static final com.google.android.gms.drive.DriveApi DriveApi = new com.google.android.gms.drive.DriveApi() {
		public PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient client) {
			// New contents are written to a scratch file until a create-file screen commits them.
			try {
				File file = File.createTempFile("drive", ".tmp", client.getContext().getCacheDir());
				return new PendingResult<DriveContentsResult>(new DriveContents(file, new FileOutputStream(file), null));
			} catch (IOException e) {
				return new PendingResult<DriveContentsResult>(new DriveContents(null, null, null));
			}
		}

		public CreateFileActivityBuilder newCreateFileActivityBuilder() {
			return new CreateFileActivityBuilder();
		}

		public OpenFileActivityBuilder newOpenFileActivityBuilder() {
			return new OpenFileActivityBuilder();
		}
	};

	/** The device folder that holds the stand-in Drive's files. */
	static File folder(Context context) {
		return context.getDir("drive", Context.MODE_PRIVATE);
	}
}
