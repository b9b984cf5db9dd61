/*
 * Drives FWMovie statics against the activity's movie view and its VideoView, firing the shadow's
 * prepared and completion listeners by hand since nothing plays. The tests check visibility, the
 * chosen URI, the volume applied on prepare and its clamping, that only a touch down is sent to
 * the game, that the position survives pause and resume, and that a command still queued when the
 * activity is destroyed runs without error.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;
import android.widget.VideoView;

import java.util.Arrays;

import jp.co.pelvimex.lib.FWMovie;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class MovieTest {

	/** The player that the video view prepared: records its volume and start. */
	static class Prepared extends MediaPlayer {
		float volume = -1;
		boolean started;
		@Override public void setVolume(float left, float right) { volume = left; }
		@Override public void start() { started = true; }
	}

	/**
	 * Fires the prepared listener once, requires that it started playback and returns the
	 * left-channel volume it set.
	 */
	static float playedVolume(VideoView player) {
		Prepared mp = new Prepared();
		shadowOf(player).getOnPreparedListener().onPrepared(mp);
		assertTrue(mp.started);
		return mp.volume;
	}

	@Test
	public void theGamePlaysAMovieToItsEnd() {
		UnisonActivity activity = TestApp.start();
		VideoView player = (VideoView) activity._movie.getChildAt(0);
		ShadowVideoView video = shadowOf(player);

		FWMovie.staticShow();
		FWMovie.staticSetVolume(0.25f);
		FWMovie.staticPlay("opening");
		TestApp.idle();
		assertEquals(View.VISIBLE, activity._movie.getVisibility());
		assertEquals(View.VISIBLE, player.getVisibility());
		// A plain name plays the raw resource of that name from the app package.
		assertEquals("android.resource://en.co.atm.unison_mycard/raw/opening", video.getVideoURIString());
		assertEquals(0.25f, playedVolume(player), 0f);

		video.getOnCompletionListener().onCompletion(null);
		TestApp.idle();
		// Completion is sent to the game as onFinishCallback.
		assertEquals(Arrays.asList("onFinishCallback"), NativeShadows.calls);

		FWMovie.staticPlayUri("file:///sdcard/intro.mp4");
		FWMovie.staticStop();
		FWMovie.staticHide();
		TestApp.idle();
		assertEquals("file:///sdcard/intro.mp4", video.getVideoURIString());
		assertEquals(ShadowVideoView.STOP, video.getCurrentVideoState());
		assertEquals(View.GONE, activity._movie.getVisibility());
		assertEquals(View.GONE, player.getVisibility());
	}

	@Test
	public void volumeIsClampedToZeroToOne() {
		VideoView player = (VideoView) TestApp.start()._movie.getChildAt(0);
		FWMovie.staticSetVolume(1.5f);
		FWMovie.staticPlay("opening");
		TestApp.idle();
		// 1.5 is clamped to 1.0.
		assertEquals(1.0f, playedVolume(player), 0f);
		FWMovie.staticSetVolume(-1f);
		TestApp.idle();
		// The volume set without a new play is applied at the next prepare, here -1 clamped to 0.
		assertEquals(0f, playedVolume(player), 0f);
	}

	@Test
	public void onlyATouchDownIsSentAndEveryTouchIsConsumed() {
		FWMovie movie = TestApp.start()._movie;
		// Every touch returns true, yet only the DOWN event produces a callback.
		assertTrue(movie.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, 1, 0)));
		assertTrue(movie.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0)));
		assertTrue(movie.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0)));
		TestApp.idle();
		assertEquals(Arrays.asList("onTouchCallback"), NativeShadows.calls);
	}

	@Test
	public void pauseKeepsThePositionAndResumeSeeksBack() {
		ActivityController<UnisonActivity> app = TestApp.start(new Intent(Intent.ACTION_MAIN));
		VideoView player = (VideoView) app.get()._movie.getChildAt(0);
		player.seekTo(4200);
		app.pause();
		assertEquals(ShadowVideoView.PAUSE, shadowOf(player).getCurrentVideoState());
		// Seeking to 0 while paused shows that resume restores the saved 4200 rather than the
		// current position.
		player.seekTo(0);
		app.resume();
		assertEquals(4200, player.getCurrentPosition());
		assertEquals(ShadowVideoView.RESUME, shadowOf(player).getCurrentVideoState());
	}

	@Test
	public void aCommandStillQueuedAtDestroyIsDropped() {
		ActivityController<UnisonActivity> app = TestApp.start(new Intent(Intent.ACTION_MAIN));
		app.pause().stop();
		FWMovie.staticPlay("opening");
		app.destroy();
		// No assertion: the test passes when the queue runs after destroy without throwing.
		TestApp.idle();
	}
}
