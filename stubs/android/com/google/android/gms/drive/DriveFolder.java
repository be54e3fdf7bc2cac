// Stand-in for Google Play services' DriveFolder (not served on Maven Central): only its MIME type.
package com.google.android.gms.drive;

public interface DriveFolder {
	String MIME_TYPE = "application/vnd.google-apps.folder";
}
