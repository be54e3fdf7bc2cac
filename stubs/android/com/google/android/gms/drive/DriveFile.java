// Stand-in for Google Play services' DriveFile (not served on Maven Central); only the members the
// Drive activities call.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public interface DriveFile {
	int MODE_READ_ONLY = 268435456;

	/** The listener (download progress in the real API) is not used by the stand-in. */
	PendingResult<DriveApi.DriveContentsResult> open(GoogleApiClient client, int mode, Object listener);

	/** Succeeds when the file is on the stand-in Drive. */
	PendingResult<Status> getMetadata(GoogleApiClient client);
}
