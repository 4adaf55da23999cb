/*
 * Activity that loads the URL passed in the "url" intent extra into a full-screen WebView with
 * JavaScript enabled.
 */
package zentemex.ad.sdk.android.openx.tablet;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 広告タップ時にランディングページを表示するActivityです。
 *
 */
public class MasAdTabletClickWebview extends Activity {

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		// リンク先も同じWebView内で開きます
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);
		// The ad view passes the already URL-decoded landing URL in this extra, so it is loaded as
		// given.
		webView.loadUrl(getIntent().getStringExtra("url"));
	}
}
