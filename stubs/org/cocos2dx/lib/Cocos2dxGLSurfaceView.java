/*
 * Stand-in for the cocos2d-x engine's Cocos2dxGLSurfaceView. No GL renderer is started: queued
 * events run on this stand-in's GL thread, which is the main looper, and the frame pacer
 * (FpsController) steps the stand-in renderer from onResume until onPause.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {

	private static final int FPS = 60;

	private final Handler mGLThread = new Handler(Looper.getMainLooper());
	private final FpsController mFpsController;

	public Cocos2dxGLSurfaceView(Context context) {
		super(context);
		mFpsController = new FpsController(this, new Cocos2dxRenderer(), FPS);
	}

	@Override
	public void queueEvent(Runnable r) {
		mGLThread.post(r);
	}

	@Override
	public void onResume() {
		mFpsController.start();
	}

	@Override
	public void onPause() {
		mFpsController.stop();
	}
}
