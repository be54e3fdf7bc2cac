// Stand-in for Google Play services' DriveContents (not served on Maven Central): the contents of a
// stand-in Drive file, also serving as the result that hands them over (a failed result when the
// file could not be opened).
package com.google.android.gms.drive;

import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

public final class DriveContents implements DriveApi.DriveContentsResult {
	private final File file;
	private final OutputStream outputStream;
	private final ParcelFileDescriptor descriptor;

	DriveContents(File file, OutputStream outputStream, ParcelFileDescriptor descriptor) {
		this.file = file;
		this.outputStream = outputStream;
		this.descriptor = descriptor;
	}

	public Status getStatus() {
		return (file != null) ? Status.SUCCESS : Status.ERROR;
	}

	public DriveContents getDriveContents() {
		return this;
	}

	public OutputStream getOutputStream() {
		return outputStream;
	}

	public ParcelFileDescriptor getParcelFileDescriptor() {
		return descriptor;
	}

	public void discard(GoogleApiClient client) {
		try {
			descriptor.close();
		} catch (IOException e) {
		}
	}

	File getFile() {
		return file;
	}
}
