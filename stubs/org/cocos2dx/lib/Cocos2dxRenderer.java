/*
 * Stand-in for the cocos2d-x engine's renderer. The native game is not here, so a render step
 * draws nothing.
 */
package org.cocos2dx.lib;

public class Cocos2dxRenderer {

	public void cocos2dxStep(int overTime) {
	}
}
