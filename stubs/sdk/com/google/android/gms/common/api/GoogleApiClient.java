/*
 * Stand-in for Google Play services' GoogleApiClient (a sign-in service, not rebuilt). connect()
 * answers on the main looper, from the device's state: without Play services it fails with
 * SERVICE_MISSING; without a Google account it fails with SIGN_IN_REQUIRED and an account chooser
 * as resolution; else it signs in as the first Google account.
 */
package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class GoogleApiClient {
	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);
		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static class Builder {
		final GoogleApiClient client;

		public Builder(Context context) {
			this.client = new GoogleApiClient(context);
		}

		public Builder addApi(Object api) {
			// The API is ignored here; the library records it, and its build() fails when no API
			// was added.
			return this;
		}

		public Builder addScope(Object scope) {
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			this.client.callbacks = callbacks;
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			this.client.failedListener = listener;
			return this;
		}

		public GoogleApiClient build() {
			return this.client;
		}
	}

	final Context context;
	ConnectionCallbacks callbacks;
	OnConnectionFailedListener failedListener;
	boolean connecting = false;
	String accountName = null;

	GoogleApiClient(Context context) {
		this.context = context;
	}

	public void connect() {
		this.connecting = true;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (!GoogleApiClient.this.connecting) return;
				GoogleApiClient.this.connecting = false;

				int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(GoogleApiClient.this.context);
				Account[] accounts = AccountManager.get(GoogleApiClient.this.context).getAccountsByType("com.google");
				if (code != ConnectionResult.SUCCESS) {
					// failedListener must have been set, or this throws NullPointerException; the
					// library lets a client register no failure listener.
					GoogleApiClient.this.failedListener.onConnectionFailed(new ConnectionResult(code, null));
				}
				else if (accounts.length == 0) {
					Intent chooser = AccountManager.newChooseAccountIntent(null, null, new String[] {"com.google"}, false, null, null, null, null);
					PendingIntent resolution = PendingIntent.getActivity(GoogleApiClient.this.context, 0, chooser, PendingIntent.FLAG_UPDATE_CURRENT);
					GoogleApiClient.this.failedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, resolution));
				}
				else {
					GoogleApiClient.this.accountName = accounts[0].name;
					GoogleApiClient.this.callbacks.onConnected(null);
				}
			}
		});
	}

	public void disconnect() {
		this.connecting = false;
		this.accountName = null;
	}

	public boolean isConnected() {
		return this.accountName != null;
	}

	public boolean isConnecting() {
		return this.connecting;
	}

	/** The signed-in account, for the Games stand-in; null when not connected. */
	public String getAccountName() {
		return this.accountName;
	}
}
