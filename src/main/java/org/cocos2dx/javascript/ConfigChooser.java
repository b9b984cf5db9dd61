/*
 * Picks an EGL config for the GL view with exactly the given colour and alpha sizes and at least
 * the given depth and stencil sizes, among the OpenGL ES 2 configs; the first ES 2 config when
 * none fits.
 */
package org.cocos2dx.javascript;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * The constructor only stores the six sizes; chooseConfig reads them later, so they can be set or
 * changed before the view asks for a config.
 */
public class ConfigChooser implements GLSurfaceView.EGLConfigChooser {

	/**
	 * EGL10 has no constant for the OpenGL ES 2 renderable bit, so the EGL 1.4 value is declared
	 * here.
	 */
	private static final int EGL_OPENGL_ES2_BIT = 4;

	protected int mRedSize;
	protected int mGreenSize;
	protected int mBlueSize;
	protected int mAlphaSize;
	protected int mDepthSize;
	protected int mStencilSize;

	public ConfigChooser(int r, int g, int b, int a, int depth, int stencil) {
		mRedSize = r;
		mGreenSize = g;
		mBlueSize = b;
		mAlphaSize = a;
		mDepthSize = depth;
		mStencilSize = stencil;
	}

	@Override
	public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
		// EGL treats these colour sizes as minimums, so the list also holds deeper configs such as
		// 8/8/8/8; the exact colour match happens in the loop below.
		int[] attribs = {
			EGL10.EGL_RED_SIZE, 4,
			EGL10.EGL_GREEN_SIZE, 4,
			EGL10.EGL_BLUE_SIZE, 4,
			EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
			EGL10.EGL_NONE
		};
		int[] count = new int[1];
		// Passing a null array with size 0 only writes the number of matching configs into
		// count[0].
		egl.eglChooseConfig(display, attribs, null, 0, count);
		if (count[0] <= 0) {
			throw new IllegalArgumentException("No OpenGL ES 2 configs match");
		}
		EGLConfig[] configs = new EGLConfig[count[0]];
		// Second call with an array of that size fills it in the order EGL ranks the configs.
		egl.eglChooseConfig(display, attribs, configs, count[0], count);

		// Example: asking for 5/6/5/0 with depth 16 skips an 8/8/8/8 depth-24 config because red 8
		// is not 5, and takes the first 5/6/5/0 config with depth 16 or more.
		for (EGLConfig config : configs) {
			if (attrib(egl, display, config, EGL10.EGL_DEPTH_SIZE) >= mDepthSize
					&& attrib(egl, display, config, EGL10.EGL_STENCIL_SIZE) >= mStencilSize
					&& attrib(egl, display, config, EGL10.EGL_RED_SIZE) == mRedSize
					&& attrib(egl, display, config, EGL10.EGL_GREEN_SIZE) == mGreenSize
					&& attrib(egl, display, config, EGL10.EGL_BLUE_SIZE) == mBlueSize
					&& attrib(egl, display, config, EGL10.EGL_ALPHA_SIZE) == mAlphaSize) {
				return config;
			}
		}
		return configs[0];
	}

	private int attrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute) {
		int[] value = new int[1];
		// A failed query reads as 0, so it fails any depth or stencil minimum above 0 and matches
		// only a colour size of 0.
		return egl.eglGetConfigAttrib(display, config, attribute, value) ? value[0] : 0;
	}
}
