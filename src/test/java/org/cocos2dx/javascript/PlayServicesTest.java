/*
 * Exercises the static game-services bridge. Sign-in works through an account added to the
 * AccountManager shadow, and achievement and score calls are checked through the Games log tag.
 * The tests also cover what those calls do when signed out or after release. TrackingTest.log
 * reads back the messages each part writes under its tag.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;

import java.util.Arrays;
import java.util.List;

import jp.co.pelvimex.lib.FWPlayServices;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** FWPlayServices created and driven as onCreate and the lifecycle would with the switch on. */
@RunWith(RobolectricTestRunner.class)
public class PlayServicesTest {

	UnisonActivity activity;
	FWPlayServices play;

	@Before
	public void switchOn() {
		activity = TestApp.start();
		// The activity serves as both constructor arguments. onStart is called by hand because the
		// lifecycle already ran in TestApp.start, before this object existed.
		play = new FWPlayServices(activity, activity);
		play.onStart(activity);
	}

	void signIn() {
		// Sign-in only succeeds once an account of this type exists, as
		// signedOutCallsReconnectAndSignIn shows by failing first.
		shadowOf(AccountManager.get(activity)).addAccount(new Account("player@example.com", "com.google"));
		FWPlayServices.staticLogin();
		TestApp.idle();
	}

	@Test
	public void signInUnlockAndScore() {
		signIn();
		assertTrue(FWPlayServices.staticIsLogin());
		// Index 1 skips the entry written while the activity started.
		assertEquals("onSignInSucceeded", TrackingTest.log("PlayServices").get(1));
		FWPlayServices.staticUnlockAchievement("ach_first");
		FWPlayServices.staticRevealAchievement("ach_secret");
		FWPlayServices.staticSetStepsAchievement("ach_steps", 3);
		FWPlayServices.staticSubmitScore("board_1", 1200);
		FWPlayServices.staticShowAchievements();
		FWPlayServices.staticShowLeaderboard("board_1");
		TestApp.idle();
		assertEquals(Arrays.asList("unlock ach_first", "reveal ach_secret", "setSteps ach_steps 3", "submitScore board_1 1200"), TrackingTest.log("Games"));
		// latest first
		assertEquals(654, shadowOf(activity).getNextStartedActivityForResult().requestCode);
		assertEquals(987, shadowOf(activity).getNextStartedActivityForResult().requestCode);
		assertEquals("player@example.com", FWPlayServices.staticGetCurrentAccountName());
		assertEquals("player", FWPlayServices.staticGetPlayerName());
		play.onStop();
	}

	@Test
	public void signedOutCallsReconnectAndSignIn() {
		// Before sign-in both getters return "error", unlike the empty strings returned after
		// release.
		assertEquals("error", FWPlayServices.staticGetCurrentAccountName());
		assertEquals("error", FWPlayServices.staticGetPlayerName());
		FWPlayServices.staticLogin();
		TestApp.idle();
		assertFalse(FWPlayServices.staticIsLogin());
		assertEquals("onSignInFailed", TrackingTest.log("PlayServices").get(1));
		signIn();
		FWPlayServices.staticLogout();
		TestApp.idle();
		assertFalse(FWPlayServices.staticIsLogin());
		// A call made while signed out submits nothing. Instead it makes the helper reconnect,
		// which signs the account back in.
		FWPlayServices.staticSubmitScore("board_1", 5);
		TestApp.idle();
		assertTrue(TrackingTest.log("Games").isEmpty());
		List<String> helper = TrackingTest.log("GameHelper");
		assertEquals(Arrays.asList("reconnect", "signed in"), helper.subList(helper.size() - 2, helper.size()));
		assertTrue(FWPlayServices.staticIsLogin());
	}

	@Test
	public void releasedCallsDoNothing() {
		signIn();
		// After release the calls below do nothing: login stays false and the getters return empty
		// strings.
		play.release();
		FWPlayServices.staticUnlockAchievement("ach_first");
		FWPlayServices.staticLogin();
		TestApp.idle();
		assertFalse(FWPlayServices.staticIsLogin());
		assertEquals("", FWPlayServices.staticGetCurrentAccountName());
		assertEquals("", FWPlayServices.staticGetPlayerName());
		assertTrue(TrackingTest.log("Games").isEmpty());
	}
}
