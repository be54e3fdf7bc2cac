// Stand-in for Google Play services' GoogleApiClient (not served on Maven Central); only the members
// the Drive activities call. Sign-in and the connection succeed at once: connect() posts
// onConnected to the main thread, as the real client reports it later, and disconnect() drops a
// connection not yet reported.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import com.google.android.gms.common.ConnectionResult;

public abstract class GoogleApiClient {

	public interface ConnectionCallbacks {
		int CAUSE_SERVICE_DISCONNECTED = 1;
		int CAUSE_NETWORK_LOST = 2;

		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public abstract void connect();

	public abstract void disconnect();

	/** The context the client was built with; the stand-in Drive keeps its folder there. */
	public abstract Context getContext();

	public static final class Builder {
		private final Context context;
		private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();

		public Builder(Context context) {
			this.context = context;
		}

		public Builder addApi(Api api) {
			return this;
		}

		public Builder addScope(Scope scope) {
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
			callbacks.add(listener);
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			return this;
		}

		public GoogleApiClient build() {
			return new Client(context, callbacks);
		}
	}

	private static final class Client extends GoogleApiClient implements Runnable {
		private final Context context;
		private final List<ConnectionCallbacks> callbacks;
		private final Handler handler = new Handler(Looper.getMainLooper());
		private boolean connected;

		Client(Context context, List<ConnectionCallbacks> callbacks) {
			this.context = context;
			this.callbacks = new ArrayList<ConnectionCallbacks>(callbacks);
		}

		public void connect() {
			if (!connected) {
				connected = true;
				handler.post(this);
			}
		}

		public void disconnect() {
			connected = false;
			handler.removeCallbacks(this);
		}

		public Context getContext() {
			return context;
		}

		public void run() {
			for (ConnectionCallbacks callback : callbacks) {
				callback.onConnected(null);
			}
		}
	}
}
