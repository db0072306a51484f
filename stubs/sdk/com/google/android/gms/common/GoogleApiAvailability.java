/*
 * Stand-in for Google Play services' GoogleApiAvailability (a sign-in service, not rebuilt): Play
 * services count as present when the package com.google.android.gms is installed on the device.
 */
package com.google.android.gms.common;

import android.content.Context;
import android.content.pm.PackageManager;

public class GoogleApiAvailability {
	static final GoogleApiAvailability inst = new GoogleApiAvailability();

	public static GoogleApiAvailability getInstance() {
		return inst;
	}

	public int isGooglePlayServicesAvailable(Context context) {
		try {
			// Only the package's presence counts here; the library also returns its own codes for
			// outdated or disabled services.
			context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
			return ConnectionResult.SUCCESS;
		}
		catch (PackageManager.NameNotFoundException e) {
			return ConnectionResult.SERVICE_MISSING;
		}
	}
}
