/*
 * Full-screen video overlay driven from native code: a LinearLayout holding one VideoView, centred
 * on black. The static entry points post command messages to a handler created in the constructor,
 * so show, hide, play, stop and volume changes run on the constructing thread, which must own the
 * view. initialize must run before any command, because the handlers dereference the static player
 * it creates. The end of playback and touches are reported to native code through
 * runGLThreadFromMovie.
 */
package jp.co.pelvimex.lib;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.VideoView;

public class FWMovie extends LinearLayout {
	Context _context = null;
	
	FWMovieInterface _movieInterface = null;
	
    public FWMovie( Context context, FWMovieInterface movieInterface ) {
        super( context );
        _context = context;
        _movieInterface = movieInterface;
        createMessageHandler();
    }
    
	/**
	 * Movie
	 */
	static VideoView _videoPlayer = null;
	protected static Handler _messageHandler;
    
    /**
     * The volume is applied only in onPrepared, so setVolume affects the next video that starts,
     * not one already playing.
     */
    float _volume = 0.5f;	// 音量
	
	public void initialize( Display display ) {
		
		// The display metrics set the player's minimum size to the full screen, and the
		// FILL_PARENT layout below stretches it across the parent.
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
		
		// 動画を画面のセンターに表示するための設定
        setGravity( Gravity.CENTER );
        
		// ビデオプレイヤーを実体化し設定
        _videoPlayer = new VideoView( _context );
        
        // コントローラ の実体化と設定
        MediaController mcon = new MediaController( _context );
        mcon.setAnchorView( _videoPlayer );
        mcon.setMediaPlayer( _videoPlayer );
        _videoPlayer.setMinimumWidth(dm.widthPixels);
        _videoPlayer.setMinimumHeight(dm.heightPixels);

        // ビデオプレイヤーをレイアウトに追加
        _videoPlayer.setZOrderOnTop(true);
        addView( _videoPlayer, new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT ) );
        setBackgroundColor( Color.BLACK );
        
		// Resetting the position means a resume before any pause seeks to the start.
		stopPosition = 0;

		Log.d("FWMovie", "width: " + dm.widthPixels);
		Log.d("FWMovie", "height: " + dm.heightPixels);

		// 起動時は非表示にしておく
        hide();
    }
	
	public void release() {
		// Commands still queued would reach the released player.
		_messageHandler.removeCallbacksAndMessages( null );
		_messageHandler = null;
		_context = null;
		_videoPlayer = null;
		_movieInterface = null;
	}
	
	/**
	 * Milliseconds into the current video, saved by onPause and restored by onResume.
	 */
	int stopPosition = 0;
	public void onPause() {
	    // ムービー再生のポーズをとるのみです
	    if (_videoPlayer != null) {
	        stopPosition = _videoPlayer.getCurrentPosition();
	        _videoPlayer.pause();
	    }
	}
	
	public void onResume() {
	    if (_videoPlayer != null) {
	        // seekTo before resume returns the video to where onPause left it.
	        _videoPlayer.seekTo(stopPosition);
	        _videoPlayer.resume();
	    }
	}
	
    
	/**
	 * メッセージハンドラ
	 */
	
	// 表示
	protected static final int CALLFUNC_SHOW = 0;
	// 非表示
	protected static final int CALLFUNC_HIDE = 1;
	// 再生
	protected static final int CALLFUNC_PLAY = 2;
	/**
	 * Plays any URI string, as opposed to CALLFUNC_PLAY, which takes a raw resource name.
	 */
	protected static final int CALLFUNC_PLAYURI = 3;
	// 停止
	protected static final int CALLFUNC_STOP = 4;
    // 音量
	protected static final int CALLFUNC_SET_VOLUME = 5;

    protected void createMessageHandler(){
        // Handler() binds to the constructing thread's looper. Each case calls the matching
        // instance method, casting msg.obj to the type its static sender stored.
        _messageHandler = new Handler(){

            @Override
            public void handleMessage(android.os.Message msg) {
                switch( msg.what ) {
                    case CALLFUNC_SHOW: {
                    	   show();
                    }
                    break;
                    case CALLFUNC_HIDE: {
                        hide();
                    }
                    break;
                    case CALLFUNC_PLAY: {
                        play( (String)msg.obj );
                    }
                    break;
		            case CALLFUNC_PLAYURI: {
		                playUri( (String)msg.obj );
		            }
		            break;
                    case CALLFUNC_STOP: {
                        stop();
                    }
                    break;
                    case CALLFUNC_SET_VOLUME: {
						// msg.obj is the boxed Float created in staticSetVolume.
						setVolume( (Float)msg.obj );
                    }
                    break;
                }
            }
        };
    }
    
    public void show() {
        // ビデオプレイヤーを表示
    	   setVisibility( View.VISIBLE );
        // Both the layout and the player are toggled; GONE removes the overlay from layout, so it
        // takes no space and receives no touches while hidden.
        _videoPlayer.setVisibility( View.VISIBLE );
    }
    
    public void hide() {
        // ビデオプレイヤーを非表示
    	   setVisibility( View.GONE );
        _videoPlayer.setVisibility( View.GONE );
    }
    
    public void play( String movieName ) {
        // 準備完了時に再生するリスナー
        _videoPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				Log.d( "FWMovie", "onCompletion" );
				mp.setVolume( _volume, _volume );
				mp.start();
			}
        });
        
        // 再生完了時に呼び出されるリスナー
        _videoPlayer.setOnCompletionListener(new OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
              Log.d("FWMovie", "onCompletion");
              // Completion is reported on the UI thread, and onFinishCallback is handed over to
              // the GL thread.
              _movieInterface.runGLThreadFromMovie( new Runnable(){
                  public void run() {
                      FWMovie.onFinishCallback();
                  }
              });
            }
        });
        
        // アクティブリソースの設定
        Uri uriMovie = Uri.parse( String.format("android.resource://%s/raw/%s", _context.getPackageName(), movieName) );
        
        // アクティブリソースの設定
        _videoPlayer.setVideoURI( uriMovie );    // 再生リソースの設定
        Log.d("FWMovie", "URI: " + uriMovie); 
    }

    /**
     * Follows the same flow as play, but the string is parsed as given, so it must be a complete
     * URI that VideoView can open.
     */
    public void playUri( String fileUri ) {
        // 準備完了時に再生するリスナー
        _videoPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				Log.d( "FWMovie", "onCompletion" );
				mp.setVolume( _volume, _volume );
				mp.start();
			}
        });
        
        // 再生完了時に呼び出されるリスナー
        _videoPlayer.setOnCompletionListener(new OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
              Log.d("FWMovie", "onCompletion");
              _movieInterface.runGLThreadFromMovie( new Runnable(){
                  public void run() {
                      FWMovie.onFinishCallback();
                  }
              });
            }
        });
        
        // アクティブリソースの設定
        Uri uriMovie = Uri.parse( fileUri );
        
        // アクティブリソースの設定
        _videoPlayer.setVideoURI( uriMovie );    // 再生リソースの設定
        Log.d("FWMovie", "URI: " + uriMovie); 
    }
    
    public void stop() {
        _videoPlayer.stopPlayback();
    }
    
    public void setVolume( Float volume ) {
		// Clamps the value to the range 0 to 1: 1.5 becomes 1.0, and -0.2 becomes 0.0.
		_volume = Math.max( 0.0f, Math.min( volume, 1.0f ) );
    }
    
    public static void staticShow() {
        android.os.Message msg = new android.os.Message();
        msg.what = CALLFUNC_SHOW;
        _messageHandler.sendMessage( msg );
    }
    
    public static void staticHide() {
        android.os.Message msg = new android.os.Message();
        msg.what = CALLFUNC_HIDE;
        _messageHandler.sendMessage( msg );
    }
    
    public static void staticPlay( String movieName ) {
        android.os.Message msg = new android.os.Message();
        msg.what = CALLFUNC_PLAY;
        msg.obj = movieName;
        _messageHandler.sendMessage( msg );
    }

    public static void staticPlayUri( String filePath ) {
        android.os.Message msg = new android.os.Message();
        msg.what = CALLFUNC_PLAYURI;
        msg.obj = filePath;
        _messageHandler.sendMessage( msg );
    }
    
    public static void staticStop() {
        android.os.Message msg = new android.os.Message();
        msg.what = CALLFUNC_STOP;
        _messageHandler.sendMessage( msg );
    }
    
    public static boolean staticIsPlay() {
        // Reads the player directly on the caller's thread instead of going through the handler,
        // so the result does not reflect commands still waiting in the queue.
        return _videoPlayer.isPlaying();
    }
    
    public static void staticSetVolume( float volume ) {
        android.os.Message msg = new android.os.Message();
        msg.what = CALLFUNC_SET_VOLUME;
        // The value is boxed because Message.obj holds objects.
        msg.obj = new Float( volume );
        _messageHandler.sendMessage( msg );
    }
    
    public boolean onTouchEvent( MotionEvent event ) {
    	// Only ACTION_DOWN notifies native code. Returning true consumes every touch event, so
    	// nothing reaches the views beneath while the overlay is visible.
    	if( event.getAction() == MotionEvent.ACTION_DOWN ) {
    		Log.d( "FWMovie", "onTouchEvent" );
            _movieInterface.runGLThreadFromMovie( new Runnable() {
                public void run() {
                    FWMovie.onTouchCallback();
                }
            });
    	}
        return true;
    }

    public static native void onFinishCallback();
    public static native void onTouchCallback();
}
