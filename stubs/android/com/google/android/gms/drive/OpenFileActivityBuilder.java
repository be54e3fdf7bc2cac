// Stand-in for Google Play services' OpenFileActivityBuilder (not served on Maven Central): builds
// the stand-in open-file screen (DriveActivity), which lists the Drive folder's files of the given
// MIME types.
package com.google.android.gms.drive;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.common.api.GoogleApiClient;

public class OpenFileActivityBuilder {
	public static final String EXTRA_RESPONSE_DRIVE_ID = "response_drive_id";

	private String[] mimeTypes = new String[0];

	public OpenFileActivityBuilder setMimeType(String[] mimeTypes) {
		this.mimeTypes = mimeTypes;
		return this;
	}

	public IntentSender build(GoogleApiClient client) {
		Context context = client.getContext();
		Intent intent = new Intent(context, DriveActivity.class).putExtra(DriveActivity.EXTRA_MIME_TYPES, mimeTypes);
		return PendingIntent.getActivity(context, 2, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT).getIntentSender();
	}
}
