/*
 * Stand-in for IGAWorks adbrix (not served here): each event is written to the log under the tag
 * "IgawAdbrix" instead of being sent.
 */
package com.igaworks.adbrix;

import android.util.Log;

public class IgawAdbrix {
	public static void retention(String name) {
		Log.i("IgawAdbrix", "retention " + name);
	}

	public static void buy(String name) {
		Log.i("IgawAdbrix", "buy " + name);
	}

	public static void firstTimeExperience(String name) {
		Log.i("IgawAdbrix", "firstTimeExperience " + name);
	}
}
