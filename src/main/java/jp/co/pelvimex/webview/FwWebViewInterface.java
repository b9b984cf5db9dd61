package jp.co.pelvimex.webview;

/**
 * Implemented by the host to run work that the WebView client hands over, such as custom-scheme
 * URLs.
 */
public interface FwWebViewInterface
{
	public void runGLThreadFromWebView(Runnable r);
}
