// Stand-in for Google Play services' Scope (not served on Maven Central): an OAuth scope asked for
// by a GoogleApiClient.
package com.google.android.gms.common.api;

public final class Scope {
	private final String uri;

	public Scope(String uri) {
		this.uri = uri;
	}

	public String toString() {
		return uri;
	}
}
