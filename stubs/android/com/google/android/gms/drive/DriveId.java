// Stand-in for Google Play services' DriveId (not served on Maven Central): names a file of the
// stand-in Drive by its title, and travels in the result of the open-file screen.
package com.google.android.gms.drive;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import java.io.File;
import java.io.FileNotFoundException;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class DriveId implements Parcelable {
	private final String resourceId;

	public DriveId(String resourceId) {
		this.resourceId = resourceId;
	}

	public String encodeToString() {
		return "DriveId:" + resourceId;
	}

	public String getResourceId() {
		return resourceId;
	}

	public DriveFile asDriveFile() {
		return new DriveFile() {
			// The mode argument is ignored here, and the file is always opened read-only with no
			// output stream; the real DriveFile.open also supports the write modes.
			public PendingResult<DriveApi.DriveContentsResult> open(GoogleApiClient client, int mode, Object listener) {
				File file = new File(Drive.folder(client.getContext()), resourceId);
				try {
					return new PendingResult<DriveApi.DriveContentsResult>(new DriveContents(file, null,
							ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)));
				} catch (FileNotFoundException e) {
					return new PendingResult<DriveApi.DriveContentsResult>(new DriveContents(null, null, null));
				}
			}

			public PendingResult<Status> getMetadata(GoogleApiClient client) {
				boolean exists = new File(Drive.folder(client.getContext()), resourceId).isFile();
				return new PendingResult<Status>(exists ? Status.SUCCESS : Status.ERROR);
			}
		};
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeString(resourceId);
	}

	public static final Parcelable.Creator<DriveId> CREATOR = new Parcelable.Creator<DriveId>() {
		public DriveId createFromParcel(Parcel in) {
			return new DriveId(in.readString());
		}

		public DriveId[] newArray(int size) {
			return new DriveId[size];
		}
	};
}
