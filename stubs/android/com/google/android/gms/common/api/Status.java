// Stand-in for Google Play services' Status (not served on Maven Central): success or failure of a
// call.
package com.google.android.gms.common.api;

public final class Status implements Result {
	public static final Status SUCCESS = new Status(0);
	public static final Status ERROR = new Status(13);

	private final int statusCode;

	public Status(int statusCode) {
		this.statusCode = statusCode;
	}

	public boolean isSuccess() {
		return statusCode == 0;
	}

	public Status getStatus() {
		return this;
	}
}
