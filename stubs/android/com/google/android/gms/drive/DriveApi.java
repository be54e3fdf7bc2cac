// Stand-in for Google Play services' DriveApi (not served on Maven Central); only the members the
// Drive activities call.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

public interface DriveApi {
	interface DriveContentsResult extends Result {
		DriveContents getDriveContents();
	}

	PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient client);

	CreateFileActivityBuilder newCreateFileActivityBuilder();

	OpenFileActivityBuilder newOpenFileActivityBuilder();
}
