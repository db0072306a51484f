/*
 * Stand-in for the ad networks (Unity Ads, AdMob, Tapjoy, AdColony, AppLovin; ad services, not
 * rebuilt), one network for each Plugin.PLUGIN_KEY_AD_* key. It has no ad and no reward currency
 * unless a test's own call loads an ad (with the end that it will report) or gives currency.
 */
package adnetworks;

import android.util.Log;

import java.util.HashMap;

public class AdNetworks {
	public static final int NO_AD = 0;
	public static final int SKIPPED = 1;
	public static final int WATCHED = 2;

	public interface Listener {
		void onAdEnded(int end);
	}

	static final HashMap<String, Integer> loaded = new HashMap<String, Integer>();
	static int reward = 0;

	/** Only tests call this. */
	public static void load(int key, boolean video, int end) {
		loaded.put(key + (video ? "/video" : "/standard"), end);
	}

	/** Only tests call this. */
	public static void give(int amount) {
		reward += amount;
	}

	public static void show(int key, boolean video, Listener listener) {
		Integer end = loaded.remove(key + (video ? "/video" : "/standard"));
		Log.i("AdNetworks", (video ? "video ad " : "ad ") + key + ": " + (end == null ? "none" : end));
		listener.onAdEnded(end == null ? NO_AD : end);
	}

	public static void spend(int amount) {
		if (amount <= reward) {
			reward -= amount;
		}
		Log.i("AdNetworks", "spend " + amount + ", balance " + reward);
	}

	public static int getBalance() {
		return reward;
	}
}
