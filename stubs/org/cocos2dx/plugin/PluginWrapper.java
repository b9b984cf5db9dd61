/*
 * Stand-in for the cocos2d-x plugin framework's PluginWrapper. It only keeps what it is given.
 */
package org.cocos2dx.plugin;

import android.content.Context;
import android.opengl.GLSurfaceView;

public class PluginWrapper {

	protected static Context sContext = null;
	protected static GLSurfaceView sGLSurfaceView = null;

	public static void init(Context context) {
		sContext = context;
	}

	public static void setGLSurfaceView(GLSurfaceView value) {
		sGLSurfaceView = value;
	}
}
