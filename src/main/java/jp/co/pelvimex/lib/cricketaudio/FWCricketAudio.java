/*
 * Hands an Android Context to native code through a single native call.
 */
package jp.co.pelvimex.lib.cricketaudio;

import android.content.Context;

public class FWCricketAudio
{
	public static native void init( Context context );
}
