/*
 * Wraps the Play Games GameHelper so native code can sign in and out, unlock, reveal and step
 * achievements, submit scores, and open the achievement and leaderboard screens. The constructor
 * sets up the helper and a handler bound to the constructing thread; the static methods post
 * messages to that handler, which calls the instance methods there. Every game call that throws
 * SecurityException or IllegalStateException falls back to reconnect and login. The hosting
 * activity must forward onStart, onStop and onActivityResult. After release, the static methods do
 * nothing or return false or an empty string.
 */
package jp.co.pelvimex.lib;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import com.google.android.gms.games.Games;
import com.google.example.games.basegameutils.GameHelper;

public class FWPlayServices {
	/**
	 * These fields are static so the static entry points reach the helper and activity of the most
	 * recent instance.
	 */
	protected static GameHelper _gameHelper = null;
	protected static Activity _activity = null;
	
	
	public FWPlayServices( Activity activity, GameHelper.GameHelperListener listener ) {
		_activity = activity;
		// CLIENT_GAMES asks the helper to connect only the Games API client.
		_gameHelper = new GameHelper( _activity, GameHelper.CLIENT_GAMES );
	    // コンテキストをセットして開始
	    _gameHelper.setup( listener );
        createMessageHandler();
	}
	
	public void release() {
	    // ゲームヘルパーのリソース解放
        if( _gameHelper != null ) {
            _gameHelper.release();
            _gameHelper = null;
        }
		_activity = null;
	    
	    // メッセージハンドラ削除
	    _messageHandler.removeCallbacksAndMessages( null );
	    _messageHandler = null;
	}
	

	
	// アクティビティからのログイン・ログアウト
	public void login() {
		if( _gameHelper != null ) {
			// Sign-in is skipped when the user is already signed in, so a repeated LOGIN does not
			// start a second sign-in flow.
			if( !isLogin() ) {
				_gameHelper.beginUserInitiatedSignIn();
			}
		}
	}
	
	public void logout() {
        // A SecurityException from signOut is swallowed, and the sign-in state is left as the
        // helper has it.
        try{
            _gameHelper.signOut();
        }
        catch( SecurityException e ) {
        }
	}
	
	public boolean isLogin() {
		return _gameHelper == null ? false : _gameHelper.isSignedIn();
	}

	public void reconnect() {
		if( _gameHelper != null ) {
			_gameHelper.reconnectClient();
		}
	}
	
	// アチーブメント
	public void showAchievements() {
        try {
            Intent intent = Games.Achievements.getAchievementsIntent( _gameHelper.getApiClient() );

            // Request code 987 comes back through onActivityResult, which passes it on to
            // GameHelper.
            _activity.startActivityForResult( intent, 987 );
        }
        catch( SecurityException | IllegalStateException e ) {
            // This is reached when the client is not connected or not signed in. The code
            // reconnects, then calls login, which starts sign-in only if the user is not signed
            // in; the failed action is not retried.
            reconnect();
            login();
        }
	}
	public void unlockAchievement( String achievementId ) {
        try {
            Games.Achievements.unlock( _gameHelper.getApiClient(), achievementId );
        }
        catch( SecurityException | IllegalStateException e ) {
            reconnect();
            login();
        }
	}
	public void revealAchievement( String achievementId ) {
        try {
            Games.Achievements.reveal( _gameHelper.getApiClient(), achievementId );
        }
        catch( SecurityException | IllegalStateException e ) {
            reconnect();
            login();
        }
	}
	public void setStepsAchievement( String achievementId, int numSteps ) {
        try {
            Games.Achievements.setSteps( _gameHelper.getApiClient(), achievementId, numSteps );
        }
        catch( SecurityException | IllegalStateException e ) {
            reconnect();
            login();
        }
	}
	
	// ランキング
	public void submitScore( String leaderBoardId, long score ) {
        try {
            // The score arrives as a long, widened from the Integer that staticSubmitScore packs.
            Games.Leaderboards.submitScore( _gameHelper.getApiClient(), leaderBoardId, score );
        }
        catch( SecurityException | IllegalStateException e ) {
            reconnect();
            login();
        }
	}
	public void showLeaderboard( String leaderBoardId ) {
        try {
        	Intent intent = Games.Leaderboards.getLeaderboardIntent( _gameHelper.getApiClient() , leaderBoardId );
        	// Request code 654 returns through onActivityResult to GameHelper, as 987 does.
        	_activity.startActivityForResult(intent, 654);
        }
        catch( SecurityException | IllegalStateException e ) {
            reconnect();
            login();
        }
	}
	
	
	/**
	* メッセージハンドラ
	*/
	public static final int REVEALACHIEVEMENT = 5;
	/**
	 * All codes from 0 to 8 are distinct, and the handler's two switches divide them between game
	 * actions and sign-in actions.
	 */
	public static final int SHOWACIEVEMENTS = 3;
	public static final int LOGIN = 0;
	public static final int LOGOUT = 1;
	public static final int RECONNECT = 2;
	public static final int UNLOCKACHIEVEMENT	= 4;
	public static final int SETSTEPSACHIEVEMENT	= 6;
	public static final int SUBMITSCORE			= 7;
	public static final int SHOWLEADERBOARD		= 8;
    protected static Handler _messageHandler;
    
    protected void createMessageHandler(){
        _messageHandler = new Handler(){

            @Override
            public void handleMessage(android.os.Message msg) {
                // The two switches cover disjoint codes, so each message runs at most one action,
                // and an unknown code does nothing.
                switch( msg.what ) {
                    // アチーブメント
					case SHOWACIEVEMENTS: {
						showAchievements();
					}
					break;
					case REVEALACHIEVEMENT: {
						revealAchievement( (String)msg.obj );
					}
					break;
					case UNLOCKACHIEVEMENT: {
						unlockAchievement( (String)msg.obj );
					}
					break;
					case SETSTEPSACHIEVEMENT: {
						// msg.obj is the Object[] {achievementId, Integer numSteps} built by
						// staticSetStepsAchievement.
						Object msgData[] = (Object[])msg.obj;
						setStepsAchievement( (String)msgData[0], (Integer)msgData[1] );
					}
					break;
                    case SUBMITSCORE: {
						Object msgData[] = (Object[])msg.obj;
						// The Integer unboxes and widens to long, so only scores that fit in an
						// int can travel through this path.
						submitScore( (String)msgData[0], (Integer)msgData[1] );
                    }
                    break;
                    case SHOWLEADERBOARD: {
                    	showLeaderboard( (String)msg.obj );
                    }
                    break;

                }
                
                // アクティビティからの処理
				switch( msg.what ) {
    				case LOGIN: {
    					login();
    				}
    				break;
    				case LOGOUT: {
    					logout();
    				}
    				break;
    				case RECONNECT: {
    					reconnect();
    				}
    				break;
				}

            }
        };
    }

    
	// スタティック
	// アクティビティからのログイン・ログアウト
	public static void staticLogin() {
		if( _messageHandler != null ) {
	        android.os.Message msg = new android.os.Message();
	        msg.what = LOGIN;
	        _messageHandler.sendMessage( msg );
		}
	}
	
	public static void staticLogout() {
		if( _messageHandler != null ) {
	        android.os.Message msg = new android.os.Message();
	        msg.what = LOGOUT;
	        _messageHandler.sendMessage( msg );
		}
	}
	
	public static boolean staticIsLogin() {
		boolean isLogin = false;
		// Reads the helper directly on the caller's thread rather than through the handler; it
		// returns false after release.
		if( _messageHandler != null && _gameHelper != null ) {
			isLogin = _gameHelper.isSignedIn();
		}
		return isLogin;
	}
	public static void staticReconnect() {
		if( _messageHandler != null ) {
	        android.os.Message msg = new android.os.Message();
	        msg.what = RECONNECT;
	        _messageHandler.sendMessage( msg );
		}
	}
	
	public static String staticGetCurrentAccountName() {
		// Returns an empty string after release, and "error" whenever the Games call throws.
		if( _messageHandler == null ) return "";
		if( _gameHelper == null ) return "";
		
		try {
			return com.google.android.gms.games.Games.getCurrentAccountName( _gameHelper.getApiClient() );
		}
		catch( Exception e ) {
			e.printStackTrace();
			return "error";
		}
	}
	
	public static String staticGetPlayerName() {
		if( _messageHandler == null ) return "";
		if( _gameHelper == null ) return "";
		
		try {
			return com.google.android.gms.games.Games.Players.getCurrentPlayer( _gameHelper.getApiClient() ).getDisplayName();
		}
		catch( Exception e ) {
			e.printStackTrace();
			// As for the account name, a signed-out or unconnected client returns "error".
			return "error";
		}
	}
	
	// アチーブメント
	public static void staticShowAchievements() {
		if( _messageHandler != null ) {
	        android.os.Message msg = new android.os.Message();
	        msg.what = SHOWACIEVEMENTS;
	        _messageHandler.sendMessage( msg );
		}
	}
	public static void staticUnlockAchievement( String achievementId ) {
		if( _messageHandler != null ) {
			android.os.Message msg = new android.os.Message();
			msg.what = UNLOCKACHIEVEMENT;
			msg.obj = achievementId;
			_messageHandler.sendMessage( msg );
		}
	}
	public static void staticRevealAchievement( String achievementId ) {
		if( _messageHandler != null ) {
			android.os.Message msg = new android.os.Message();
			msg.what = REVEALACHIEVEMENT;
			msg.obj = achievementId;
			_messageHandler.sendMessage( msg );
		}
	}
	public static void staticSetStepsAchievement( String achievementId, int numSteps ) {
        if( _messageHandler != null ) {
            android.os.Message msg = new android.os.Message();
            msg.what = SETSTEPSACHIEVEMENT;
            // Both values share one Object[] because a Message holds only a single obj; the
            // handler unpacks them by index.
            Object msgData[] = { achievementId, new Integer( numSteps ) };
            msg.obj = msgData;
            _messageHandler.sendMessage( msg );
        }
	}

	// ランキング
	public static void staticSubmitScore( String leaderBoardId, int score ) {
		if( _messageHandler != null ) {
			android.os.Message msg = new android.os.Message();
			msg.what = SUBMITSCORE;
			Object msgData[] = { leaderBoardId, new Integer( score ) };
			msg.obj = msgData;
			_messageHandler.sendMessage( msg );
		}
	}
	public static void staticShowLeaderboard( String leaderBoardId ) {
		if( _messageHandler != null ) {
			android.os.Message msg = new android.os.Message();
			msg.what = SHOWLEADERBOARD;
			msg.obj = leaderBoardId;
			_messageHandler.sendMessage( msg );
		}
	}
	
	
	
	/************************************************************************
	* アクティビティのライフサイクル
	*/
	public void onStart( Activity activity ) {
	    // GameHelper.onStart takes the activity passed in by the lifecycle caller, which may
	    // differ from the one stored at construction.
	    if( _gameHelper != null ) {
	    	_gameHelper.onStart( activity );
	    }
	}
	
	public void onStop() {
	    if( _gameHelper != null ) {
	        _gameHelper.onStop();
	    }
	}

	/**
	 * Must be called from the activity's onActivityResult, so that GameHelper receives results for
	 * its own screens and for the 987 and 654 requests.
	 */
	public void onActivityResult( int requestCode, int resultCode, Intent data ) {
		if( _gameHelper != null ) {
			_gameHelper.onActivityResult( requestCode, resultCode, data );
		}
    }
	
	

}
