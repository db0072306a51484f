/*
 * Ties the Google Play services and billing handles to the activity life cycle and relays their
 * events to Plugin. onCreate installs the connection and error handlers before billing is bound,
 * onStart sends the start notice before asking the services handle to activate, and onDestroy
 * unbinds both handles. Activity results go to both handles whatever the request code. The error
 * handler and checkPlay store the last error code, and showGameServiceError displays it later on
 * the UI thread.
 */
package com.syreza.dependent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.syreza.glowinvader.R;
import com.syreza.shared.Action;
import com.syreza.shared.GooglePlayBillHandle;
import com.syreza.shared.GooglePlayServiceHandle;
import com.syreza.shared.Plugin;
import com.syreza.shared.RunnableEx;

import adnetworks.AdNetworks;

public class BaseActivity extends Activity {
	/**
	 * The last game service error code, shown by showGameServiceError.
	 */
	int gameServiceError = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Once the base onCreate has run, this becomes the activity that AppBase.getActivity
		// returns, until onDestroy sets it back to null.
		super.onCreate(savedInstanceState);
		((AppBase)this.getApplication()).activity = this;
		
		GooglePlayServiceHandle.instance().setConnHandler(new Action() {
			@Override
			public void run(Object param) {
				Plugin.notifyGooglePlayActivated();
			}
		});
		// The handler's param must be an Integer error code. It is kept for showGameServiceError,
		// and each later error overwrites it.
		GooglePlayServiceHandle.instance().setErrorHandler(new Action() {
			@Override
			public void run(Object param) {
				BaseActivity.this.gameServiceError = (Integer)param;
				Plugin.notifyGooglePlayDeactivated();
			}
		});
		GooglePlayBillHandle.instance().bind(this);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Plugin.notifyActivityStart();
		GooglePlayServiceHandle.instance().activate(false);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		Plugin.notifyActivityStop();
	}
	
	@Override
	protected void onDestroy() {
		GooglePlayBillHandle.instance().unbind();
		GooglePlayServiceHandle.instance().unbind();
		((AppBase)this.getApplication()).activity = null;
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The services handle gets the result first and the billing handle second. The tests
		// expect request codes 1100, 1200, 1300 and 1400 for the chooser, leaderboard,
		// achievements and buy screen.
		GooglePlayServiceHandle.instance().notifyActivityResult(requestCode, resultCode, data);
		GooglePlayBillHandle.instance().notifyActivityResult(requestCode, resultCode, data);
	}
	
	public void showAdvertisement(int key) {
		this.showAd(Plugin.PLUGIN_CATEGORY_AD_STANDARD, key);
	}
	
	public void showAdvertisementVideo(int key) {
		this.showAd(Plugin.PLUGIN_CATEGORY_AD_VIDEO, key);
	}
	
	/**
	 * The work is posted to the UI thread, so the caller returns before the ad ends. The outcome
	 * reaches the native side only through Plugin.notifyPlayedAd, with the same category and key.
	 */
	void showAd(final int category, final int key) {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AdNetworks.show(key, category == Plugin.PLUGIN_CATEGORY_AD_VIDEO, new AdNetworks.Listener() {
					@Override
					public void onAdEnded(int end) {
						// end indexes this array, so it must be 0, 1 or 2, giving not available,
						// skipped and watched. For example, with no ad loaded for key 1100 the end
						// is 0, and JobsTest reads the reply 1000.
						int[] results = {Plugin.PLUGIN_RETURN_AD_NOT_AVAILABLE, Plugin.PLUGIN_RETURN_AD_SKIPPED, Plugin.PLUGIN_RETURN_AD_WATCHED};
						Plugin.notifyPlayedAd(category, key, results[end]);
					}
				});
			}
		});
	}
	
	public void removeReward(int value) {
		AdNetworks.spend(value);
	}
	
	public void showQuitDialog(String message) {
		// RunnableEx carries the message in its ex field, which is read back below with a cast to
		// String.
		this.runOnUiThread(new RunnableEx(message) {
			@Override
			public void run() {
				new AlertDialog.Builder(BaseActivity.this)
					.setMessage((String)this.ex)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Only OK finishes the activity; Cancel has no listener and just
							// dismisses the dialog.
							BaseActivity.this.finish();
						}
					})
					.setNegativeButton(android.R.string.cancel, null)
					.show();
			}
		});
	}
	
	public void checkPlay() {
		int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
		// On SUCCESS nothing changes, so an error stored earlier by the error handler stays. Any
		// other code replaces it and is shown at once.
		if (code != ConnectionResult.SUCCESS) {
			this.gameServiceError = code;
			this.showGameServiceError();
		}
	}
	
	public void showGameServiceError() {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(BaseActivity.this)
					.setMessage(BaseActivity.this.getString(R.string.game_service_error, BaseActivity.this.gameServiceError))
					.setPositiveButton(android.R.string.ok, null)
					.show();
			}
		});
	}
}
