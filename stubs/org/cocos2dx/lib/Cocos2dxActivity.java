/*
 * Stand-in for the cocos2d-x engine's Cocos2dxActivity (the engine is not part of this project).
 * It builds the frame layout with the background image and the GL view from onCreateView(), hands
 * runOnGLThread work to the GL view, and resumes the GL view while the activity is resumed and
 * its window has focus. No native engine runs behind it.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

public abstract class Cocos2dxActivity extends Activity {

	protected FrameLayout mFrameLayout = null;
	protected ImageView mBgView = null;
	protected Cocos2dxGLSurfaceView mGLSurfaceView = null;

	private boolean mResumed = false;
	private boolean mHasFocus = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		mFrameLayout = new FrameLayout(this);
		mFrameLayout.setLayoutParams(params);

		mBgView = new ImageView(this);
		mFrameLayout.addView(mBgView, params);

		mGLSurfaceView = onCreateView();
		mFrameLayout.addView(mGLSurfaceView, params);

		setContentView(mFrameLayout);
	}

	public Cocos2dxGLSurfaceView onCreateView() {
		return new Cocos2dxGLSurfaceView(this);
	}

	public void runOnGLThread(Runnable runnable) {
		mGLSurfaceView.queueEvent(runnable);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mResumed = true;
		resumeIfHasFocus();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		mHasFocus = hasFocus;
		resumeIfHasFocus();
	}

	private void resumeIfHasFocus() {
		if (mResumed && mHasFocus) {
			mGLSurfaceView.onResume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		mResumed = false;
		mGLSurfaceView.onPause();
	}
}
