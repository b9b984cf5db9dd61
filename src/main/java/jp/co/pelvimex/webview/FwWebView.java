/*
 * Shows a WebView under a black header that holds close and reload buttons, laid out as a vertical
 * layout that initialize builds and leaves hidden. The static methods wrap each request in a
 * Message for a shared Handler. That Handler dispatches the request by code to the matching
 * instance method on the thread that constructed the view, so callers on other threads never touch
 * the views directly. Page loads reset history through FwWebViewClient. The back key uses a set
 * back URL first, then WebView history, and otherwise hides the view.
 */
package jp.co.pelvimex.webview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

public class FwWebView extends LinearLayout implements View.OnClickListener
{
	/**
	 * Message codes read by the handler in createMessageHandler; each static method sends exactly
	 * one of them.
	 */
	protected static final int CALLFUNC_SHOW = 0;
	protected static final int CALLFUNC_HIDE = 1;
	protected static final int CALLFUNC_CLEARCACHE = 2;
	protected static final int CALLFUNC_SETBACKURL = 3;
	protected static final int CALLFUNC_LOADURL = 4;
	protected static final int CALLFUNC_SETVIEWTYPE = 5;
	protected static final int CALLFUNC_SETCUSTOMURLSCHEMALISTTOJS = 6;
	protected static final int CALLFUNC_CLEARVIEW = 7;
	
	protected Activity _activity;
	protected WebView _webView;
	protected FwWebViewClient _webViewClient;
	protected FwWebViewInterface _webViewInterface;
	
	protected Button _closeBtn;
	protected Button _reloadBtn;
	protected View	_view;
	
	/**
	 * Empty means no back URL is set, and pushBackKey then falls back to WebView history.
	 */
	protected String _backUrl = "";
	
	/**
	 * Static so the static methods can reach it; each construction replaces it, so messages go to
	 * the most recently constructed instance.
	 */
	protected static Handler _messageHandler;

    public FwWebView(Activity activity, FwWebViewInterface webViewInterface)
    {
    	// The layout and its buttons are built on the application context, while the WebView in
    	// initialize uses the activity.
    	super(activity.getApplicationContext());
    	_activity = activity;
    	createMessageHandler();
		_webViewInterface = webViewInterface;
		// The view that had focus at construction time, which hide gives focus back to; it can be
		// null.
		_view = _activity.getCurrentFocus();
    }

    public void initialize()
    {
    	Context context = getContext();

		this.setClickable(true);
		this.setOrientation(LinearLayout.VERTICAL);

		//header
		{
			LinearLayout header = new LinearLayout(context);
			header.setBackgroundColor(Color.parseColor("#ff000000"));
			LayoutParams headerLayout = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			addView(header, headerLayout );
			
			//close
			{
				_closeBtn = new Button(context);
				_closeBtn.setText("close");
				_closeBtn.setOnClickListener(this);
				LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				header.addView( _closeBtn, params );
			}
			//reload
			{
				_reloadBtn = new Button( context );
				_reloadBtn.setText( "reload" );
				_reloadBtn.setOnClickListener(this);
				LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				header.addView( _reloadBtn, params );
			}
		}
		//webview
		{
			_webView = new WebView(_activity);
			WebSettings settings = _webView.getSettings();
			settings.setJavaScriptEnabled(true);
			addView(_webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			// The client gets the same interface so that custom-scheme URLs can be passed to the
			// host's thread.
			_webViewClient = new FwWebViewClient( _webViewInterface );
			_webView.setWebViewClient(_webViewClient);
		}
 		// The view starts hidden, so show must be called before anything is visible.
 		hide();
    }
    
    public void release()
    {
    	// After release the static methods have no handler to send to, so they must not be called
    	// until a new instance is constructed.
    	_messageHandler = null;
    	_webViewClient.release();
    	_webViewClient = null;
    	_webViewInterface = null;
    	_activity = null;
    	_view = null;
    }

	protected void createMessageHandler()
	{
		// Handler() binds to the Looper of the calling thread, so every message is handled on the
		// thread that constructed this view. msg.obj carries the single argument that the static
		// sender boxed.
		_messageHandler = new Handler()
		{
			@Override
            public void handleMessage(Message msg)
			{
				switch (msg.what)
				{
				case CALLFUNC_SHOW:
					show();
					break;
				case CALLFUNC_HIDE:
					hide();
					break;
				case CALLFUNC_CLEARCACHE:
					clearCache( (Boolean)msg.obj );
					break;
				case CALLFUNC_SETBACKURL:
					setBackUrl( (String)msg.obj );
					break;
				case CALLFUNC_LOADURL:
					loadUrl( (String)msg.obj );
					break;
				case CALLFUNC_SETVIEWTYPE:
					setViewType( (Integer)msg.obj );
					break;
				case CALLFUNC_SETCUSTOMURLSCHEMALISTTOJS:
					setCustomUrlSchemaListToJs( (String)msg.obj );
					break;
				case CALLFUNC_CLEARVIEW:
					clearView();
					break;
				default:
					break;
				}
			}
		};
	}

    public void show()
    {
    	setVisibility(VISIBLE);
    	// Focus goes to the WebView so that key input reaches the page.
    	_webView.requestFocus();
    }
    
    public void hide()
    {
    	setVisibility(GONE);
    	if( null != _view )
    	{
    		_view.requestFocus();
    	}
    }
    
    public void clearCache( Boolean includeDiskFiles )
    {
    	_webView.clearCache( includeDiskFiles.booleanValue() );
    }
    
    public void clearView()
    {
    	_webView.clearView();
    }
    
    public void setBackUrl( String backUrl )
    {
    	_backUrl = backUrl;
    }
    
    public void loadUrl( String url )
    {
    	// The flag is set before loading so that onPageFinished clears history once this page is
    	// done, leaving no earlier page to go back to.
    	_webViewClient.requestClearHistory();
    	_webView.loadUrl(url);
    }
    
    public void setViewType( int viewType )
    {
    }
    
    public void setCustomUrlSchemaListToJs( String list )
    {
    	_webViewClient.setCustomUrlSchemaListToJs(list);
    }
    
	/**
	 * Static senders can be called from any thread; each one only queues a Message, so the change
	 * happens later on the handler's thread, in call order.
	 */
	public static void staticShow()
	{
		Message msg = new Message();
		msg.what = CALLFUNC_SHOW;
		_messageHandler.sendMessage(msg);
	}
    
	public static void staticHide()
	{
		Message msg = new Message();
		msg.what = CALLFUNC_HIDE;
		_messageHandler.sendMessage(msg);
	}
	
	public static void staticClearCache( boolean includeDiskFiles )
	{
		Message msg = new Message();
		msg.what = CALLFUNC_CLEARCACHE;
		msg.obj = new Boolean(includeDiskFiles);
		_messageHandler.sendMessage(msg);
	}
	
	public static void staticClearView()
	{
		Message msg = new Message();
		msg.what = CALLFUNC_CLEARVIEW;
		_messageHandler.sendMessage(msg);
	}
	
	public static void staticSetBackUrl( String backUrl )
	{
		Message msg = new Message();
		msg.what = CALLFUNC_SETBACKURL;
		msg.obj = backUrl;
		_messageHandler.sendMessage(msg);
	}
	
	public static void staticLoadUrl( String url )
	{
		Message msg = new Message();
		msg.what = CALLFUNC_LOADURL;
		msg.obj = url;
		_messageHandler.sendMessage(msg);
	}
	
	public static void staticSetViewType( int viewType )
	{
		Message msg = new Message();
		msg.what = CALLFUNC_SETVIEWTYPE;
		msg.obj = new Integer(viewType);
		_messageHandler.sendMessage(msg);
	}
	
	public static void staticSetCustomUrlSchemaListToJs( String list )
	{
		Message msg = new Message();
		msg.what = CALLFUNC_SETCUSTOMURLSCHEMALISTTOJS;
		msg.obj = list;
		_messageHandler.sendMessage(msg);
	}
    
	@Override
	public void onClick(View view) 
	{
		if( view == _closeBtn )
		{
			hide();
		}
		else if( view == _reloadBtn )
		{
			// The cache is cleared, disk files included, before reloading so that the page is
			// fetched again rather than served from cache.
			_webView.clearCache(true);
			_webView.reload();
		}
	}
	
	public void onPause()
	{
		
	}
	
	public void onResume()
	{

	}

	/**
	 * Example: with a back URL set, every back press loads that URL; with none, the page history
	 * is walked back, and at the first page the view is hidden.
	 */
	public void pushBackKey()
	{
		if( !"".equals(_backUrl) )
		{
			_webView.loadUrl(_backUrl);
		}
		else if( _webView.canGoBack() == true )
		{
			_webView.goBack();
		}
		else
		{
			hide();
		}
	}
}
