/*
 * Stand-in for the Play Games sign-in helper (BaseGameUtils' GameHelper). It reaches no server:
 * signing in succeeds as the device's first Google account, and fails while the device has none;
 * either way it tells the listener.
 * The helper itself is the API client that Games takes.
 */
package com.google.example.games.basegameutils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.util.Log;

public class GameHelper {

	public static final int CLIENT_GAMES = 1;

	public interface GameHelperListener {
		void onSignInFailed();
		void onSignInSucceeded();
	}

	private static final String TAG = "GameHelper";

	private Activity mActivity;
	private GameHelperListener mListener;
	private Account mAccount;

	public GameHelper(Activity activity, int clientsToUse) {
		mActivity = activity;
	}

	public void setup(GameHelperListener listener) {
		mListener = listener;
	}

	public void onStart(Activity activity) {
		mActivity = activity;
	}

	public void onStop() {
	}

	public void onActivityResult(int requestCode, int responseCode, Intent intent) {
		Log.d(TAG, "onActivityResult " + requestCode + " " + responseCode);
	}

	public void beginUserInitiatedSignIn() {
		Account[] accounts = AccountManager.get(mActivity).getAccountsByType("com.google");
		if (accounts.length == 0) {
			Log.d(TAG, "sign-in failed: no Google account");
			mListener.onSignInFailed();
			return;
		}
		mAccount = accounts[0];
		Log.d(TAG, "signed in");
		mListener.onSignInSucceeded();
	}

	public void signOut() {
		mAccount = null;
		Log.d(TAG, "signed out");
	}

	public boolean isSignedIn() {
		return mAccount != null;
	}

	public void reconnectClient() {
		Log.d(TAG, "reconnect");
	}

	public GameHelper getApiClient() {
		return this;
	}

	public void release() {
		mAccount = null;
		mActivity = null;
		mListener = null;
	}

	/** The signed-in account; SecurityException while no player is signed in. */
	public Account getAccount() {
		if (mAccount == null) {
			throw new SecurityException("Not signed in");
		}
		return mAccount;
	}
}
