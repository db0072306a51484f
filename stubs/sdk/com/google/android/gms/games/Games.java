/*
 * Stand-in for Google Play games services (a sign-in service, not rebuilt). The player is the
 * account that the stand-in GoogleApiClient signed in with. Unlocked achievements and each
 * leaderboard's best score are kept per player, and the screens' intents carry them as extras.
 */
package com.google.android.gms.games;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;

public class Games {
	public static final Object API = "Games.API";
	public static final Object SCOPE_GAMES = "https://www.googleapis.com/auth/games";

	/**
	 * These maps live only in memory for the process's life, while the service keeps achievements
	 * and scores on its servers.
	 */
	static final HashMap<String, Bundle> achievements = new HashMap<String, Bundle>();
	static final HashMap<String, Bundle> scores = new HashMap<String, Bundle>();

	static Bundle kept(HashMap<String, Bundle> map, GoogleApiClient client) {
		String pid = Players.getCurrentPlayerId(client);
		if (!map.containsKey(pid)) {
			map.put(pid, new Bundle());
		}
		return map.get(pid);
	}

	public static void signOut(GoogleApiClient client) {
		client.disconnect();
	}

	public static class Player {
		final String name;

		Player(String name) {
			this.name = name;
		}

		public String getDisplayName() {
			return this.name;
		}
	}

	public static class Players {
		public static String getCurrentPlayerId(GoogleApiClient client) {
			// Before a sign-in, getAccountName() is null and this throws NullPointerException; the
			// library throws IllegalStateException for an unconnected client.
			return "g" + (client.getAccountName().hashCode() & 0xffffffffL);
		}

		public static Player getCurrentPlayer(GoogleApiClient client) {
			String account = client.getAccountName();
			int at = account.indexOf('@');
			return new Player(at < 0 ? account : account.substring(0, at));
		}
	}

	public static class Achievements {
		public static void unlock(GoogleApiClient client, String id) {
			kept(achievements, client).putBoolean(id, true);
		}

		public static Intent getAchievementsIntent(GoogleApiClient client) {
			return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS").putExtra("unlocked", new Bundle(kept(achievements, client)));
		}
	}

	public static class Leaderboards {
		public static void submitScore(GoogleApiClient client, String id, long score) {
			Bundle best = kept(scores, client);
			// A higher score always counts as better here; the service also has leaderboards where
			// a lower score wins.
			if (!best.containsKey(id) || best.getLong(id) < score) {
				best.putLong(id, score);
			}
		}

		public static Intent getLeaderboardIntent(GoogleApiClient client, String id) {
			return new Intent("com.google.android.gms.games.VIEW_LEADERBOARD").putExtra("leaderboard", id).putExtra("score", kept(scores, client).getLong(id));
		}

		public static Intent getAllLeaderboardsIntent(GoogleApiClient client) {
			return new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS").putExtra("scores", new Bundle(kept(scores, client)));
		}
	}
}
