/*
 * Lets collaborators hand a Runnable to the game's GL thread.
 */
package org.cocos2dx.javascript;

public interface RunGLThreadInterface {

	public void runGLThread(Runnable r);
}
