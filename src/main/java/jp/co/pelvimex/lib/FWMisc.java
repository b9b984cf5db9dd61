/*
 * Bridges native code to Android platform services: device and locale details, the advertising ID,
 * the clipboard, install checks, browser and mail intents, and listings of the app's internal
 * files. The constructor stores the context and callback interface in static fields that the
 * static methods rely on, so an instance must exist before those methods are called. Clipboard
 * writes and callback-style reads are queued as messages to a handler bound to the constructing
 * thread. Results meant for native code go through runGLThreadFromMisc and then into the native
 * callbacks. The advertising ID lookup runs on its own thread and reports back the same way.
 */
package jp.co.pelvimex.lib;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FWMisc
 {
	/**
	 * These fields are static so the static entry points can reach the most recently constructed
	 * instance's context, interface and handler; a second construction replaces all three.
	 */
	protected static Context _context = null;
	protected static FWMiscInterface _miscInterface = null;
	protected static Handler _messageHandler = null;
	
	public FWMisc( Context context, FWMiscInterface miscInterface ) {
		_context = context;
		_miscInterface = miscInterface;
		createMessageHandler();
	}
	
	public void release() {
		_context = null;
		_miscInterface = null;
	}
	
	/**
	* メッセージハンドラ
	*/
	protected void createMessageHandler(){
		// Handler() with no looper argument binds to the looper of the thread running the
		// constructor, so queued clipboard work runs there rather than on the thread that sent the
		// message.
		_messageHandler = new Handler(){

			@Override
			public void handleMessage(android.os.Message msg) {
				switch( msg.what ) {
					// GETTEXTCLIPBOARD carries no payload; SETTEXTCLIPBOARD carries the text in
					// msg.obj, as put there by staticSetTextClipboard.
					case GETTEXTCLIPBOARD: {
						getTextClipboardHandler();
					}
					break;
					case SETTEXTCLIPBOARD: {
						setTextClipboardHandler( (String)msg.obj );
					}
					break;
				}
			}
		};
	}
	
	// テキストをクリップボードにセットする
	public void setTextClipboardHandler( String text ) {
		// Runs on the handler's thread when a SETTEXTCLIPBOARD message arrives, and replaces the
		// clipboard contents with plain text.
		android.text.ClipboardManager clipbd = (android.text.ClipboardManager)_context.getSystemService( Context.CLIPBOARD_SERVICE );
		clipbd.setText( text );
	}
	public static final int GETTEXTCLIPBOARD = 1;
	public static final int SETTEXTCLIPBOARD = 0;
	
	// クリップボードからテキストを取得する
	public void getTextClipboardHandler(){
	 final android.text.ClipboardManager clipboard = (android.text.ClipboardManager)_context.getSystemService( Context.CLIPBOARD_SERVICE );
	 // The manager is fetched on the handler's thread, but the text is read inside the runnable,
	 // so it is taken on the GL thread at the moment the runnable runs. Null clipboard text is
	 // turned into an empty string before it reaches onRequestTextCallback.
	 _miscInterface.runGLThreadFromMisc( new Runnable(){
		 public void run(){
			 String result = "";
			 if( clipboard.getText() != null ) {
			 	result = clipboard.getText().toString();
			 }
			 FWMisc.onRequestTextCallback( result );
		 }
	} );
	}

	// OSバージョンを取得する
	public static String staticGetOSVersion() {
		return android.os.Build.VERSION.RELEASE;
	}

	// 言語を取得する
	public static String staticGetLanguage() {
		return java.util.Locale.getDefault().toString();
	}
	
	// デバイス名を取得する
	public static String staticGetDeviceName() {
		return android.os.Build.MODEL;
	}
	
	// UUID を取得する
	public static String staticGetUUID() {
		// A new random value is produced on every call, so repeated calls give different strings.
		return UUID.randomUUID().toString();
	}
	
	// UDID を取得する (deviceID)
	public static String staticGetUDID() {
		return android.provider.Settings.Secure.getString( _context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID );
	}
	
	// IDFA を取得する
	public static void staticRequestIDFA() {
		
		// getAdvertisingIdInfo blocks while it contacts Play services, so the lookup runs on a new
		// thread, and each outcome is delivered on the GL thread through runGLThreadFromMisc.
		new Thread(new Runnable(){
			public void run() {
				final Runnable failedCallback = new Runnable(){
					public void run() {
						FWMisc.onIDFACallback( "", false );
					}
				};

				boolean error = false;
				try {
					final AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo( _context );
					_miscInterface.runGLThreadFromMisc( new Runnable() {
						public void run() {
							// A null info object or a null ID reports an empty string with
							// limitTracking false, the same values the failure path sends.
							if( adInfo != null && adInfo.getId() != null ) {
								FWMisc.onIDFACallback( adInfo.getId(), adInfo.isLimitAdTrackingEnabled() );
							}
							else {
								FWMisc.onIDFACallback( "", false );
							}
						}
					});
				}
				catch( IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException | NullPointerException e ) {
					// Only the flag is set inside the catch; the failure callback is posted after
					// the try block, so at most one callback results from each request.
					error = true;
				}
				
				if( error == true ) {
					_miscInterface.runGLThreadFromMisc( failedCallback );
				}
			}
		}).start();
	}
	
	// バンドルバージョンを取得する
	public static String staticGetBundleVersion() {
		// Returns the manifest versionName, or an empty string when the package lookup throws
		// NameNotFoundException.
		String result = "";
		PackageManager pm = _context.getPackageManager();
		try {
			PackageInfo packageInfo = pm.getPackageInfo( _context.getPackageName(), 0 );
			result = packageInfo.versionName;
		} catch( PackageManager.NameNotFoundException e ) {
			e.printStackTrace();
		}
		return result;
	}
	
	// クリップボードからテキストを取得する
	public static String staticGetTextClipboard() {
		// Reads the clipboard synchronously on the calling thread, unlike
		// staticGetTextClipboardFromCallback; null text gives an empty string.
		android.text.ClipboardManager clipboard = (android.text.ClipboardManager)_context.getSystemService( Context.CLIPBOARD_SERVICE );
		CharSequence text = clipboard.getText();
		return text != null ? text.toString() : "";
	}
	
	public static void staticGetTextClipboardFromCallback() {
		android.os.Message msg = new android.os.Message();
		// The result arrives later through onRequestTextCallback.
		msg.what = GETTEXTCLIPBOARD;
		_messageHandler.sendMessage( msg );
	}
	
	// クリップボードにテキストを設定する
	public static void staticSetTextClipboard( String str ) {
		android.os.Message msg = new android.os.Message();
		// The text is applied on the handler's thread.
		msg.what = SETTEXTCLIPBOARD;
		msg.obj = str;
		_messageHandler.sendMessage( msg );
	}

	public static boolean staticCheckInstall( String packageName ) {
		boolean result = false;
		try {
			// Only whether getApplicationInfo throws NameNotFoundException matters; the returned
			// info is discarded, so any package known to PackageManager counts as installed.
			PackageManager pm = _context.getPackageManager(); 
			pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			result = true;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return result;
	}
	
	// 標準ブラウザを開く
	public static void staticOpenBrowser( String url ) {
		// ブラウザを開く
		Uri uri = Uri.parse( url );
		Intent intent = new Intent( Intent.ACTION_VIEW, uri );
		_context.startActivity( intent );
	}
	
	// 標準ブラウザが閉じた時に呼び出される
	public void callOnBrowserCallback( String deepLink ) {
		// Passes the deep link to native code on whatever thread calls this method; unlike the
		// other callbacks, it does not go through runGLThreadFromMisc.
		onBrowserCallback( deepLink );
	}
	
	
	// ブラウザクローズをネイティブへ通知する
	public static native void onBrowserCallback( String deepLink );

	
	// メーラーを開く
	public static void staticOpenMailer( String mailAddr, String subject, String bodyText ) {
		String url = "mailto:" + mailAddr;
		Uri uri = Uri.parse( url );
		
		// ACTION_SENDTO with a mailto URI restricts handlers to mail apps; the URI carries only
		// the address, and the subject and body travel as extras.
		Intent intent = new Intent( Intent.ACTION_SENDTO, uri );
		intent.putExtra( Intent.EXTRA_SUBJECT, subject );
		intent.putExtra( Intent.EXTRA_TEXT, bodyText );
		// FLAG_ACTIVITY_NEW_TASK lets startActivity work even when _context is not an Activity.
		intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );

		_context.startActivity( intent );
	}

	// 新しいオーディオか、デバイスがどれか判断する
	public static boolean staticUseNewAudioSystem() {
		return NuPlayerDetector.isUsingNuPlayer();
	}

	// 国コードを取得する
	public static String staticGetCountryCode() {
		return java.util.Locale.getDefault().getCountry();
	}

	// キャリア名を取得する
	public static String staticGetCarrierName() {
		// Build.BRAND is the device brand, not the mobile network operator.
		return android.os.Build.BRAND;
	}
	
	// ファイル一覧を取得する(ディレクトリ)
	public static String staticGetDirArray(){
		// Lists only the top level of the internal files directory and returns null when listFiles
		// fails. The result is ArrayList.toString of full paths, so folders a and b give
		// "[<filesDir>/a, <filesDir>/b]", and no folders gives "[]".
		File[] listFiles = _context.getFilesDir().listFiles();
		if( listFiles == null ) return null;
		
		//作成したファイル用配列を作る
		ArrayList<String> dirArray = new ArrayList<String>();
		
		for( File file : listFiles ) {
			// 読み込んだ値が存在する && ファイルがディレクトリ(フォルダ)かを確認
			if( file.exists() && file.isDirectory() ) {
				// ファイル配列にファイルオブジェクトを追加
				dirArray.add( file.getPath() );
			}
		}
		
		// ファイル配列の文字列を渡す
		return dirArray.toString();
		
	}
	
	// ファイル一覧を取得する(ファイルとディレクトリ)
	public static String staticGetFileArray(String dirPath) {
		File currentDir;
		// An empty dirPath means the files directory itself. Otherwise a leading slash is ensured
		// before appending, so "save" and "/save" both resolve to <filesDir>/save. A directory
		// that does not exist yields an empty string.
		if( dirPath.length() == 0 ) {
			currentDir = _context.getFilesDir();
		}
		else {
			String path = dirPath;
			if( !dirPath.startsWith("/") ) {
				path = "/" + path;
			}
			currentDir = new File( _context.getFilesDir() + path );
		}
		return currentDir.exists() ? staticReadFolder( currentDir ) : "";
	}
	
	// フォルダを読み込む
	public static String staticReadFolder( File currentDir ) {
		// The loop walks the tree breadth-first: each directory's children are appended to
		// fileArray while the loop is running, and the size() check in the loop condition picks
		// them up. Only regular files are recorded and counted.
		ArrayList<File> fileArray;//ファイル配列
		ArrayList<List<String>> dataArray;
		File[] listFiles = currentDir.listFiles();
		// A directory that cannot be listed returns null rather than JSON.
		if( listFiles == null ) return null;
		
		// ファイル配列にファイルを格納する
		fileArray = new ArrayList<File>(Arrays.asList( listFiles ));
		
		// 構造配列を作成
		dataArray = new ArrayList<List<String>>();//構造配列
		
		// 全ファイルの合計サイズ
		long size = 0;
		//ファイル配列を回す
		for( int i = 0; i < fileArray.size(); i++ ) {
			//ファイル情報を生成
			File file = fileArray.get( i );
			
			// 存在確認
			if( !file.exists() ) continue;
			
			// ファイルがディレクトリ(フォルダ)かを確認
			if( file.isDirectory() ) {
				// 含まれているファイルの配列を作る
				File[] reFiles = file.listFiles();
				// A subdirectory whose listing fails returns null; its contents are then left out
				// of both the data list and the size total.
				if( reFiles != null ) {
					// ファイル配列に含まれているファイルを追加
					fileArray.addAll( Arrays.asList( reFiles ) );
				}
			}
			else if( file.isFile() ) {
				// ファイルのサイズを加算
				size += file.length();
				
				// 構造配列に必要なデータを追加
				String path = file.getPath().replace( _context.getFilesDir().toString(), "" );
				// Each entry is [relative path, byte length, last-modified milliseconds] stored as
				// strings. The files-directory prefix is removed from the path, so
				// <filesDir>/save/a.dat becomes /save/a.dat.
				String length = String.valueOf( file.length() );
				String date = String.valueOf( file.lastModified() );
				
				dataArray.add( Arrays.asList( path, length, date ) );
			}
		}
		
		// The output has the shape {"size": total bytes, "data": [[path, length, date], ...]}; two
		// files of 10 and 20 bytes give a size of 30. A JSONException is only logged, and whatever
		// was already put is returned.
		JSONObject jsonData = new JSONObject();
		try {
			jsonData.put( "size", size );
			jsonData.put( "data", new JSONArray( dataArray ) );
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonData.toString();
	}
	
	// IDFA を更新
	public static native void onIDFACallback( String idfa, boolean limitTracking );

	// クリップボードからテキストを取得を返す
	public static native void onRequestTextCallback( String text );

}
