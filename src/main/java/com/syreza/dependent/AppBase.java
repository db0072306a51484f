/*
 * Binds Plugin and initialises the Google Play services handle when the process starts, then
 * forwards screen on and off broadcasts to Plugin for the app's whole life. It also keeps the one
 * live BaseActivity, a Tracker built on first use, and a connectivity check.
 */
package com.syreza.dependent;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.syreza.glowinvader.R;
import com.syreza.shared.GooglePlayServiceHandle;
import com.syreza.shared.Plugin;

public class AppBase extends Application {
	/**
	 * BaseActivity.onCreate and onDestroy write this field directly, so a second activity's
	 * onCreate overwrites the first.
	 */
	BaseActivity activity = null;
	Tracker tracker = null;
	
	@Override
	public void onCreate() {
		super.onCreate();
		Plugin.bind(this);
		GooglePlayServiceHandle.instance().init(this);
		
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		// Screen on and off broadcasts reach only receivers registered at run time, which is why
		// this is done in code; it is never unregistered.
		this.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
					Plugin.notifyScreenTurnOn();
				}
				else {
					// The filter admits only the two screen actions, so anything but SCREEN_ON
					// here is SCREEN_OFF.
					Plugin.notifyScreenTurnOff();
				}
			}
		}, filter);
	}
	
	/**
	 * The BaseActivity that is alive, or null.
	 */
	public BaseActivity getActivity() {
		return this.activity;
	}
	
	/**
	 * Synchronized so that concurrent first calls still share one Tracker, built from the
	 * ga_tracking_id string resource.
	 */
	public synchronized Tracker getTracker() {
		if (this.tracker == null) {
			this.tracker = GoogleAnalytics.getInstance(this).newTracker(this.getString(R.string.ga_tracking_id));
		}
		return this.tracker;
	}
	
	public boolean isNetworkAvailable() {
		ConnectivityManager mgr = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = mgr.getActiveNetworkInfo();
		// A null NetworkInfo (no default network) counts as unavailable, just like a network that
		// is not connected.
		return info != null && info.isConnected();
	}
}
