/*
 * Gives every test the same start. The native call log is emptied, UnisonActivity is taken from
 * create to visible by setup(), and the main looper is drained so that work posted during start
 * has run.
 */
package org.cocos2dx.javascript;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts UnisonActivity as the host does and runs what it has posted. */
class TestApp {

	static ActivityController<UnisonActivity> start(Intent intent) {
		NativeShadows.calls.clear();
		ActivityController<UnisonActivity> app = Robolectric.buildActivity(UnisonActivity.class, intent).setup();
		idle();
		return app;
	}

	static UnisonActivity start() {
		return start(new Intent(Intent.ACTION_MAIN)).get();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
