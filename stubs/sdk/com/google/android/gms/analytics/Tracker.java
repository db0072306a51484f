/*
 * Stand-in for Google Analytics' Tracker (not served here): each hit is written, with its tracking
 * id, to the log under the tag "GAv4" instead of being sent.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
	final String trackingId;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void send(Map<String, String> hit) {
		Log.i("GAv4", this.trackingId + " " + hit);
	}
}
