// Stand-in for Google Play services' CreateFileActivityBuilder (not served on Maven Central). The
// stand-in saves at once: build() moves the contents into the Drive folder under their title, and
// its screen (DriveActivity) only reports the new file.
package com.google.android.gms.drive;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;

import java.io.File;

import com.google.android.gms.common.api.GoogleApiClient;

public class CreateFileActivityBuilder {
	private MetadataChangeSet metadata;
	private DriveContents contents;

	public CreateFileActivityBuilder setInitialMetadata(MetadataChangeSet metadata) {
		this.metadata = metadata;
		return this;
	}

	public CreateFileActivityBuilder setInitialDriveContents(DriveContents contents) {
		this.contents = contents;
		return this;
	}

	public IntentSender build(GoogleApiClient client) {
		Context context = client.getContext();
		File file = new File(Drive.folder(context), metadata.getTitle());
		contents.getFile().renameTo(file);
		Intent intent = new Intent(context, DriveActivity.class).putExtra(DriveActivity.EXTRA_CREATED, file.getName());
		return PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT).getIntentSender();
	}
}
