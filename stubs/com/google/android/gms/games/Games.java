/*
 * Stand-in for the Play Games API. It reaches no server: the calls hand what they are given to the
 * log, the screens are intents for the caller to start, and every call needs a signed-in player
 * (SecurityException otherwise).
 */
package com.google.android.gms.games;

import android.content.Intent;
import android.util.Log;

import com.google.example.games.basegameutils.GameHelper;

public class Games {

	private static final String TAG = "Games";

	public static String getCurrentAccountName(GameHelper client) {
		return client.getAccount().name;
	}

	public static class Achievements {
		public static Intent getAchievementsIntent(GameHelper client) {
			client.getAccount();
			return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
		}

		public static void unlock(GameHelper client, String id) {
			client.getAccount();
			Log.d(TAG, "unlock " + id);
		}

		public static void reveal(GameHelper client, String id) {
			client.getAccount();
			Log.d(TAG, "reveal " + id);
		}

		public static void setSteps(GameHelper client, String id, int numSteps) {
			client.getAccount();
			Log.d(TAG, "setSteps " + id + " " + numSteps);
		}
	}

	public static class Leaderboards {
		public static void submitScore(GameHelper client, String leaderboardId, long score) {
			client.getAccount();
			Log.d(TAG, "submitScore " + leaderboardId + " " + score);
		}

		public static Intent getLeaderboardIntent(GameHelper client, String leaderboardId) {
			client.getAccount();
			return new Intent("com.google.android.gms.games.VIEW_LEADERBOARD").putExtra("leaderboardId", leaderboardId);
		}
	}

	public static class Players {
		public static Player getCurrentPlayer(GameHelper client) {
			String name = client.getAccount().name;
			int at = name.indexOf('@');
			return new Player(at < 0 ? name : name.substring(0, at));
		}
	}

	public static class Player {
		private final String mDisplayName;

		Player(String displayName) {
			mDisplayName = displayName;
		}

		public String getDisplayName() {
			return mDisplayName;
		}
	}
}
