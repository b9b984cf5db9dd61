/*
 * Tests FpsController's pacing under Robolectric, and also the SDKBox hooks. The Steps shadow
 * takes the place of Cocos2dxRenderer.cocos2dxStep. Each render step records the fake clock and
 * the overrun it is handed, then spends costMs of that clock. run() drives the main looper one
 * task per simulated millisecond, so step counts and the gaps between steps can be checked against
 * a frame rate. The static step list and cost are shared by every test, so clear() resets them
 * before each one.
 */
package org.cocos2dx.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.javascript.TrackingTest;
import org.cocos2dx.javascript.UnisonActivity;
import org.cocos2dx.plugin.SdkboxWrapper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FpsControllerTest.Steps.class)
public class FpsControllerTest {

	/** Records each render step (time, overrun passed in) and lets it take costMs of the clock. */
	@Implements(Cocos2dxRenderer.class)
	public static class Steps {
		/**
		 * Each entry is {uptime ms when the step began, overTime passed in}, kept in call order.
		 */
		static final List<long[]> steps = new ArrayList<long[]>();
		static long costMs = 0;

		@Implementation
		public void cocos2dxStep(int overTime) {
			steps.add(new long[] { SystemClock.uptimeMillis(), overTime });
			// Moving the clock inside the step makes the step look costMs long to the controller
			// that timed it.
			ShadowSystemClock.advanceBy(Duration.ofMillis(costMs));
		}
	}

	@Before
	public void clear() {
		Steps.steps.clear();
		Steps.costMs = 0;
	}

	/** Runs the main looper one task at a time while its clock moves on by 1 ms a task. */
	static void run(long ms) {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		long end = SystemClock.uptimeMillis() + ms;
		// The loop is bounded by the clock, not by a task count: every pass adds 1 ms whether or
		// not a task ran, and a step's costMs adds more.
		while (SystemClock.uptimeMillis() < end) {
			looper.runOneTask();
			ShadowSystemClock.advanceBy(Duration.ofMillis(1));
		}
	}

	static FpsController paced(int fps) {
		Cocos2dxGLSurfaceView view = new Cocos2dxGLSurfaceView(Robolectric.setupActivity(android.app.Activity.class));
		FpsController fpsController = new FpsController(view, new Cocos2dxRenderer(), fps);
		fpsController.start();
		return fpsController;
	}

	@Test
	public void theEngineStepsTheRendererWhileTheGameShows() {
		ActivityController<UnisonActivity> app = Robolectric.buildActivity(UnisonActivity.class).setup();
		// called directly: the controller's windowFocusChanged idles the looper, which the pacer's
		// delay-0 polling keeps busy without end
		app.get().onWindowFocusChanged(true);
		run(1000);
		// The test expects about 60 steps in the second, with slack for the 1 ms grain of the
		// tasks.
		assertTrue("steps: " + Steps.steps.size(), Steps.steps.size() >= 55 && Steps.steps.size() <= 61);
		app.pause();
		int steps = Steps.steps.size();
		run(100);
		assertEquals(steps, Steps.steps.size());
	}

	@Test
	public void thirtyFramesASecondUntilStopped() {
		FpsController fpsController = paced(30);
		run(1000);
		assertTrue("steps: " + Steps.steps.size(), Steps.steps.size() >= 29 && Steps.steps.size() <= 31);
		fpsController.stop();
		run(200);
		// Without the stop, 200 ms more at 30 fps would add about six steps past this bound.
		assertTrue(Steps.steps.size() <= 31);
	}

	@Test
	public void anOverrunIsPassedOnAndPaidBackByAFastFrame() {
		Steps.costMs = 50;
		FpsController fpsController = paced(30);
		// Once the first step runs, its 50 ms pushes the clock past the 10 ms end, so it is the
		// only slow step.
		run(10);
		Steps.costMs = 0;
		run(100);
		fpsController.stop();
		long[] slow = Steps.steps.get(0), next = Steps.steps.get(1), paidBack = Steps.steps.get(2);
		assertEquals(0, slow[1]);
		// 50 ms against 33 ms a frame, plus the loop's own millisecond of lateness
		assertTrue("overrun " + next[1], next[1] >= 16 && next[1] <= 18);
		// 50 ms of step plus 1 or 2 ms of looping.
		assertTrue("followed at once", next[0] - slow[0] <= 52);
		assertEquals(0, paidBack[1]);
		// one 33 ms frame after the slow frame ended, less the overrun
		long slowEnd = slow[0] + 50;
		// 33 − 17 = 16 ms, give or take the loop's millisecond.
		assertTrue("after " + (paidBack[0] - slowEnd), paidBack[0] - slowEnd >= 15 && paidBack[0] - slowEnd <= 17);
	}

	@Test
	public void sdkboxWrapperReachesSdkbox() {
		UnisonActivity activity = Robolectric.buildActivity(UnisonActivity.class).setup().get();
		ShadowLog.clear();
		SdkboxWrapper.init(activity);
		SdkboxWrapper.onStart();
		SdkboxWrapper.onResume();
		SdkboxWrapper.onPause();
		SdkboxWrapper.onStop();
		SdkboxWrapper.onBackPressed();
		SdkboxWrapper.onActivityResult(7, -1, null);
		assertEquals(java.util.Arrays.asList("init en.co.atm.unison_mycard", "onStart", "onResume", "onPause", "onStop",
				"onBackPressed", "onActivityResult 7 -1 null"), TrackingTest.log("SDKBox"));
	}
}
