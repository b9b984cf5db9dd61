/*
 * Decides how the WebView handles links. Mailto links open a send intent, links whose scheme is in
 * a configured list go to native code on the host's thread, and all other links load normally. It
 * also clears history after the page requested by a load finishes.
 */
package jp.co.pelvimex.webview;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class FwWebViewClient extends WebViewClient
{	
	boolean _requestClearHistory = false;
	protected String[] _listToJs;
	
	protected FwWebViewInterface _webViewInterface;
	
	public FwWebViewClient( FwWebViewInterface webViewInterface )
	{
		_webViewInterface = webViewInterface;
	}
	
    public void release()
    {
    	_webViewInterface = null;
    }
	
    public void requestClearHistory()
    {
    	_requestClearHistory = true;
    }
    
    public void setCustomUrlSchemaListToJs( String list )
    {
    	// Splits on a literal bar, so "app|game" gives two schemes; split takes a regex, which is
    	// why the bar is escaped.
    	_listToJs = list.split( "\\|" );
    }
    
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String urlStr)
	{
		boolean ret = false;
		
		// The scheme is the text before the first colon; a URL without a colon is left to the
		// WebView.
		int index = urlStr.indexOf(":");
		if( -1 < index )
		{
			String schema = urlStr.substring( 0, index );
			
			if( schema.equals( "mailto" ) == true )
			{
				Uri uri = Uri.parse(urlStr);
				Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				view.getContext().startActivity(intent);
				ret = true;
			}
			else if( null != _listToJs )
			{
				for( int i = 0; i < _listToJs.length; i += 1 )
				{
					if( schema.equals( _listToJs[i] ) == true )
					{
						// Returning true stops the WebView from loading the URL; native code
						// receives it through the host's runnable instead.
						_webViewInterface.runGLThreadFromWebView(
						 		new Runnable()
						 		{
									@Override
									public void run()
									{
										responseCustomUrl( urlStr );
									}
						 		});
						ret = true;
						break;
					}
				}
			}
		}
		return ret;
	}
	
    @Override
    public void onPageFinished(WebView view, String url)
    {
        super.onPageFinished(view, url);
        
        if( _requestClearHistory == true )
        {
            _requestClearHistory = false;
        	view.clearHistory();
        }
    }
    
    public static native void responseCustomUrl( String url );
}
