/*
 * Stand-in for the Play Games sign-in helper (BaseGameUtils' GameHelper). It reaches no server:
 * signing in always succeeds, as the device's first Google account, and tells the listener.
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
	private boolean mSignedIn = false;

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
		mSignedIn = true;
		Log.d(TAG, "signed in");
		mListener.onSignInSucceeded();
	}

	public void signOut() {
		mSignedIn = false;
		Log.d(TAG, "signed out");
	}

	public boolean isSignedIn() {
		return mSignedIn;
	}

	public void reconnectClient() {
		Log.d(TAG, "reconnect");
	}

	public GameHelper getApiClient() {
		return this;
	}

	public void release() {
		mSignedIn = false;
		mActivity = null;
		mListener = null;
	}

	/** The signed-in account; SecurityException while no player is signed in. */
	public Account getAccount() {
		if (!mSignedIn) {
			throw new SecurityException("Not signed in");
		}
		Account[] accounts = AccountManager.get(mActivity).getAccountsByType("com.google");
		if (accounts.length == 0) {
			throw new IllegalStateException("No Google account on this device");
		}
		return accounts[0];
	}
}
