// Stand-in for Google Play services' InstanceID (not served on Maven Central): an id made once per
// install and kept in the app's preferences; only the members the app calls.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.SecureRandom;

public class InstanceID {
	private final String id;

	private InstanceID(String id) {
		this.id = id;
	}

	public static synchronized InstanceID getInstance(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE);
		String id = prefs.getString("id", null);
		if (id == null) {
			byte[] bytes = new byte[8];
			new SecureRandom().nextBytes(bytes);
			id = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
			prefs.edit().putString("id", id).commit();
		}
		return new InstanceID(id);
	}

	public String getId() {
		return id;
	}
}
