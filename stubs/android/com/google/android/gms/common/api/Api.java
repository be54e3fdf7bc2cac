// Stand-in for Google Play services' Api (not served on Maven Central): names an API added to a
// GoogleApiClient.
package com.google.android.gms.common.api;

public final class Api {
	private final String name;

	public Api(String name) {
		this.name = name;
	}

	public String toString() {
		return name;
	}
}
