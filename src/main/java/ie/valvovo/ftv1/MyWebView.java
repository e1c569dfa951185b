package ie.valvovo.ftv1;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page given in the "myURL" extra (help, account, lost password, sign-up, upgrade).
 */
public class MyWebView extends Activity 
{
	WebView mWebView;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		mWebView = new WebView(this);
		// links open inside this screen, not in a browser
		mWebView.setWebViewClient(new WebViewClient());
		mWebView.getSettings().setJavaScriptEnabled(true);
		setContentView(mWebView);

		mWebView.loadUrl(getIntent().getExtras().getString("myURL"));
	}
}
