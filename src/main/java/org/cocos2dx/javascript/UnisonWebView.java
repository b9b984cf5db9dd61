/*
 * Builds the in-game browser panel: a black vertical layout with a row of close and reload image
 * buttons above a JavaScript-enabled WebView that fills the rest. It reuses the base class's
 * activity, interface and client fields and starts hidden. Button clicks are routed here, and
 * pause and resume are passed on to the inner WebView.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import en.co.atm.unison_mycard.R;

import jp.co.pelvimex.webview.FwWebView;
import jp.co.pelvimex.webview.FwWebViewClient;
import jp.co.pelvimex.webview.FwWebViewInterface;

public class UnisonWebView extends FwWebView {

	/**
	 * Compared by identity in onClick to tell which button was pressed.
	 */
	protected ImageButton _closeBtn2 = null;
	protected ImageButton _reloadBtn2 = null;

	public UnisonWebView(Activity activity, FwWebViewInterface webViewInterface) {
		super(activity, webViewInterface);
	}

	@Override
	public void initialize() {
		Context context = getContext();
		
		setClickable(true);
		setOrientation(LinearLayout.VERTICAL);
		// Opaque black, the same as the button and row backgrounds.
		setBackgroundColor(Color.parseColor("#FF000000"));
		
		LinearLayout layout = new LinearLayout(context);
    	layout.setBackgroundColor(Color.parseColor("#FF000000"));
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		addView(layout, layoutParams);
		
    	{
	    	_closeBtn2 = new ImageButton(context);
	    	_closeBtn2.setImageResource(R.drawable.info_btn_close);
	    	_closeBtn2.setBackgroundColor(Color.parseColor("#FF000000"));
	        // Both buttons share this view as their listener, and onClick tells them apart.
	        _closeBtn2.setOnClickListener(this);
			layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    	layout.addView(_closeBtn2, layoutParams);
    	}
        
    	{
	    	_reloadBtn2 = new ImageButton(context);
	    	_reloadBtn2.setImageResource(R.drawable.info_btn_reload);
	    	_reloadBtn2.setBackgroundColor(Color.parseColor("#FF000000"));
	    	_reloadBtn2.setOnClickListener(this);
			layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    	layout.addView(_reloadBtn2, layoutParams);
    	}
        {
            _webView = new WebView(_activity);
            _webView.getSettings().setJavaScriptEnabled(true);
            // MATCH_PARENT lets the WebView take all the space left below the button row.
            layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            addView(_webView, layoutParams);

            // Page events go through FwWebViewClient to the interface passed to the constructor.
            _webViewClient = new FwWebViewClient(_webViewInterface);
            _webView.setWebViewClient(_webViewClient);
        }
        
        // The panel starts hidden. The close button hides it again after it has been shown.
        hide();
    }
    
    @Override
    public void onClick(View view) {
    	if (view == _closeBtn2) {
    		hide();
    	} else if (view == _reloadBtn2) {
    		_webView.reload();
    	}
    }
    
    @Override
    public void onPause() {
		super.onPause();
    	// The inner WebView is paused after the base class, and in onResume it is resumed after
    	// the base class.
    	_webView.onPause();
    }

    @Override
	public void onResume() {
    	super.onResume();
    	_webView.onResume();
    }
}
