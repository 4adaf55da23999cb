/*
 * Shows a banner ad in a WebView whose height comes from the shorter screen side, and retries a
 * failed load a bounded number of times before telling the listener. prepareAd, run by every
 * constructor and by start after destroy, builds the WebView and cookie state. startView checks
 * permissions and connectivity, loads the ad URL with a query from getParams, and arms a 5-second
 * check that calls checkFailed unless adStatus is 1 by then. Page script reports back through the
 * bridge object. Once adFirstResult sets firstLoaded, start, stop, focus and visibility changes
 * call page functions such as startRequest and stopRequest instead of reloading. Listener calls
 * are posted to the handler.
 */
package zentemex.ad.sdk.android.openx.tablet;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

/**
 * タブレット用バナー広告帯を表示するViewクラスです。
 *
 */
public class MasAdTabletView extends FrameLayout {

	private static final String _TAG = "MasAdView";
	/**
	 * SDKバージョン番号
	 */
	private static final String SDKVERSION = "1.0.0";
	/**
	 * Host for both the ad page and the carrier-check requests, read once when the class loads; if
	 * the system property is unset, the built-in default is used.
	 */
	private static final String DOMAIN = System.getProperty("masad.domain", "ad-server.example");

	private static final String AD_PATH = "/sadr/1.0/";
	private static final String ADURL = "https://" + DOMAIN + AD_PATH;
	private static final String IS_KDDI_PATH = "/iskd/1.0/";
	private static final String IS_SOFTBANK_PATH = "/issb/1.0/";
	private static final String IS_DOCOMO_PATH = "/isnd/1.0/";
	/**
	 * These flags are static, so each instance's prepareAd overwrites them for all instances; any
	 * result other than PERMISSION_DENIED counts as granted.
	 */
	private static boolean permission_I = false;
	private static boolean permission_ANS = false;
	private static boolean permission_RPS = false;

	/**
	 * 1 means the page script reported a first ad; the timer and checkFailed treat any other value
	 * as not yet loaded.
	 */
	private int adStatus;
	/**
	 * While true, onLoadResource cancels every resource load; stop sets it, and start and
	 * prepareAd clear it.
	 */
	private boolean stopped;
	private String auid;
	/**
	 * Retries spent by checkFailed; only start resets it, so each start gets a fresh retry budget.
	 */
	private int requestCount;
	/**
	 * Gates every javascript: call, so no page function is invoked before adFirstResult has run;
	 * destroy clears it.
	 */
	private boolean firstLoaded;

	private WebView webView;
	private WebSettings webSettings;
	private Context ct;
	private MasAdTabletListener listener;
	/**
	 * Created on the constructing thread; timer tasks and bridge methods run on other threads and
	 * post here so view and listener work happens on this one.
	 */
	private Handler handler = new Handler();
	/**
	 * Holds at most one pending 5-second check; stop, destroy, adFirstResult and the final failure
	 * in checkFailed cancel and null it.
	 */
	Timer adCheckTimer = null;

	public MasAdTabletView(final Context context) {
		super(context);
		ct = context;
		prepareAd();
	}

	public MasAdTabletView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		ct = context;
		prepareAd();
	}

	public MasAdTabletView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		ct = context;
		prepareAd();
	}

	/**
	 * If the page has loaded once, this only asks its script to resume; otherwise it loads from
	 * scratch. After destroy, webView is null and firstLoaded is false, so prepareAd rebuilds the
	 * view and startView loads it.
	 */
	public void start() {
		stopped = false;
		requestCount = 0;
		adStatus = 0;
		if (webView == null) {
			prepareAd();
		}
		if (webView != null && firstLoaded) {
			webView.loadUrl("javascript:startRequest()");
		} else {
			startView();
		}
		CookieSyncManager.getInstance().startSync();
	}

	/**
	 * Cancelling the timer keeps a stopped view from counting a spurious failure later.
	 */
	public void stop() {
		stopped = true;
		if (adCheckTimer != null) {
			adCheckTimer.cancel();
			adCheckTimer = null;
		}
		if (webView != null && firstLoaded) {
			webView.loadUrl("javascript:stopRequest()");
			webView.stopLoading();
		}
		CookieSyncManager.getInstance().stopSync();
	}

	/**
	 * The listener and auid survive this; start rebuilds the WebView afterwards.
	 */
	public void destroy() {
		CookieSyncManager.getInstance().stopSync();
		if (adCheckTimer != null) {
			adCheckTimer.cancel();
			adCheckTimer = null;
		}
		if (webView != null && firstLoaded) {
			webView.loadUrl("javascript:stopRequest()");
			webView.stopLoading();
		}
		// Cleared before webView is nulled, so later focus and visibility callbacks skip their
		// javascript: calls.
		firstLoaded = false;
		if (webView != null) {
			removeView(webView);
			webView.destroy();
		}
		webView = null;
	}

	public void setAdListener(final MasAdTabletListener _listener) {
		this.listener = _listener;
	}

	/**
	 * MasAdを一意に識別するため、AUIDをセットします。
	 * @param auid
	 *            広告を提供するMasAdの一意識別子。
	 */
	public void setAuid(final String auid) {
		this.auid = auid;
	}

	public String getAuid() {
		return auid;
	}

	private void prepareAd() {
		this.setBackgroundColor(Color.TRANSPARENT);

		stopped = false;
		firstLoaded = false;
		permission_I = ct
				.checkCallingOrSelfPermission(android.Manifest.permission.INTERNET) != PackageManager.PERMISSION_DENIED;
		permission_ANS = ct
				.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_DENIED;
		permission_RPS = ct
				.checkCallingOrSelfPermission(android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_DENIED;

		final Resources r = ct.getResources();
		setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT));
		final int width = r.getDisplayMetrics().widthPixels;
		final int height = r.getDisplayMetrics().heightPixels;
		// Shorter side over 728; for an 800x1280 screen, 800 / 728 ≈ 1.099, so the WebView height
		// is (int) (90 × 1.099) = 98 px.
		final float adRatio = ((width > height) ? height : width) / 728.0F;

		//Log用
		Log.i(_TAG, "adRatio : " + adRatio + " / " + 90.0f * adRatio);

		webView = new WebView(ct);
		webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT,
				(int) (90.0F * adRatio)));
		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(false);
		webView.setVisibility(View.VISIBLE);
		webView.clearCache(true);

		addView(webView);
		// CookieSyncManager.createInstance must run before the getInstance calls in start, stop
		// and destroy, which throw otherwise.
		prepareCookie(ct);
	}

	/**
	 * The checks run in order, and a missing permission only logs, with no retry and no listener
	 * call. isNetworkConnected calls checkFailed when offline, which calls startView again.
	 * Offline from a fresh start, requestCount goes 0→1→2, and the third check reports
	 * onFailedToReceiveAd.
	 */
	private void startView() {
		if (!permission_I) {
			Log.w(_TAG, "INTERNET Permission missing in manifest");
		} else if (!permission_ANS) {
			Log.w(_TAG, "ACCESS_NETWORK_STATE Permission missing in manifest");
		} else if (!isNetworkConnected()) {
			Log.w(_TAG, "Need network connect");
		} else {
			webView.getSettings().setJavaScriptEnabled(true);
			webView.setWebViewClient(new ZentemexWebViewClient());
			webView.setWebChromeClient(new ZentemexWebChromeClient());
			// The page script calls the bridge methods under this name; the clients and bridge are
			// re-attached on every load attempt.
			webView.addJavascriptInterface(new AndroidBridge(),
					"medibaappsdk");

			final String params = getParams(ct);
			// Null parameters, from a missing auid or a failed package lookup, mean no load and no
			// timer, so the listener gets no callback.
			if (params != null) {
				webView.loadUrl(ADURL + "?" + params);
				if (adCheckTimer != null) {
					adCheckTimer.cancel();
					adCheckTimer = null;
				}
				adCheckTimer = new Timer();
				// The TimerTask runs on the timer's own thread, so the adStatus check and
				// checkFailed are posted to the handler.
				adCheckTimer.schedule(new TimerTask() {

					@Override
					public void run() {
						handler.post(new Runnable() {
							@Override
							public void run() {
								Log.d(_TAG, "adCheckTask");
								if (adStatus != 1) {
									Log.i(_TAG, "adStatus!=1");
									checkFailed();
								}
							}
						});
					}
				}, 5000);
			} else {
				Log.w(_TAG, "Invalid Parameter!");
			}
		}
	}

	/**
	 * 広告を非表示にします。
	 */
	private void viewGone() {
		if (getVisibility() != View.GONE) {
			setVisibility(View.GONE);
		}
	}

	/**
	 * 広告を表示します。
	 */
	private void viewVisible() {
		if (getVisibility() != View.VISIBLE) {
			setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 接続先通信事業者がKDDIかどうかを判定します
	 * @return true ・・・ KDDIの回線と判別された場合
	 * @return false ・・・ KDDI以外もしくはネットワークへの接続に失敗した場合
	 */
	public boolean isKddi() {
		return this.isSpecifiedCarrier("KDDI");
	}

	/**
	 * 接続先通信事業者がSoftBankかどうかを判定します
	 * @return true ・・・ SoftBankの回線と判別された場合
	 * @return false ・・・ SoftBank以外もしくはネットワークへの接続に失敗した場合
	 */
	public boolean isSoftbank() {
		return this.isSpecifiedCarrier("SoftBank");
	}

	/**
	 * 接続先通信事業者がDocomoかどうかを判定します
	 * @return true ・・・ Docomoの回線と判別された場合
	 * @return false ・・・ Docomo以外もしくはネットワークへの接続に失敗した場合
	 */
	public boolean isDocomo() {
		return this.isSpecifiedCarrier("NTT DOCOMO");
	}


	/**
	 * With READ_PHONE_STATE, the SIM operator name must equal the argument exactly. Without it, an
	 * http GET to the matching path on DOMAIN, sent with the WebView's user agent, counts as a
	 * match only if the body is exactly "OK". A status of 400 or more throws inside the handler
	 * and is caught, so answer stays null and the result is false. An unrecognised carrier string
	 * leaves apiPath empty.
	 */
	private boolean isSpecifiedCarrier(final String carrier) {
		String apiPath = "";
		if( carrier.equals("KDDI") == true ){
			apiPath = IS_KDDI_PATH;
		}else if( carrier.equals("SoftBank") == true ){
			apiPath = IS_SOFTBANK_PATH;
		}else if( carrier.equals("NTT DOCOMO") == true ){
			apiPath = IS_DOCOMO_PATH;
		}

		if(permission_RPS == true) {
			TelephonyManager telephonyManager = (TelephonyManager)ct.getSystemService(Context.TELEPHONY_SERVICE);
			String simOperatorName = telephonyManager.getSimOperatorName();
			if( simOperatorName.equals(carrier) == true ){
				return true;
			}
		} else {
			String answer = null;

			Uri.Builder builder = new Uri.Builder();
			builder.scheme("http");
			builder.encodedAuthority(DOMAIN);
			builder.path(apiPath);
			final HttpGet request = new HttpGet(builder.build().toString());

			final DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpParams params = httpClient.getParams();
			params.setParameter(HttpProtocolParams.USER_AGENT, webSettings.getUserAgentString());

			try {
				final ResponseHandler<String> handler = new ResponseHandler<String>(){
					public String handleResponse(final HttpResponse response)
					throws ClientProtocolException, IOException{
						if (response.getStatusLine().getStatusCode() >= HttpStatus.SC_BAD_REQUEST){
							throw new RuntimeException("NetworkConnection Error Occured.");
						}
						return EntityUtils.toString(response.getEntity(),"UTF-8");
					}
				};
				answer = httpClient.execute(request, handler);
			}catch (final Exception e) {
				Log.i(_TAG, "Carrier decision, failed with a connection error." );
			} finally {
				// Each call builds its own client and shuts its connections down here, whether the
				// request succeeded or not.
				httpClient.getConnectionManager().shutdown();
			}

			if("OK".equals(answer) == true) {
				return true;
			}
		}
		return false;
	}

	// ネットワーク接続状態判定
	private boolean isNetworkConnected() {
		boolean isNetworkConnected = false;
		final ConnectivityManager cm = (ConnectivityManager) ct
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni != null && ni.isConnected()) {
			viewVisible();
			isNetworkConnected = true;
		} else {
			adStatus = 0;
			checkFailed();
		}
		return isNetworkConnected;
	}

	/**
	 * The first load plus two retries are allowed. requestCount 0 and 1 trigger a reload; at 2 the
	 * timer is cancelled, the page script is stopped if it had loaded, and the listener is told.
	 */
	private void checkFailed() {
		webView.stopLoading();
		if (requestCount >= 2) {
			if (adCheckTimer != null) {
				adCheckTimer.cancel();
				adCheckTimer = null;
			}
			if (firstLoaded) {
				webView.loadUrl("javascript:stopRequest()");
			}
			if (listener != null) {
				listener.onFailedToReceiveAd();
			}
		} else {
			requestCount++;
			// Skips the reload if a first result arrived in the meantime.
			if (adStatus != 1) {
				startView();
			}
		}
	}
	private void prepareCookie(final Context context) {
		CookieSyncManager.createInstance(context);
		CookieManager.getInstance().setAcceptCookie(true);
		CookieManager.getInstance().removeExpiredCookie();
	}
	/**
	 * Every parameter is prefixed with "&", so the URL becomes ADURL +
	 * "?&auid=…&sdk_type=1&sdk_ver=1.0.0…". Parameters with null values are left out. Any
	 * exception, including a failed package lookup, yields null.
	 */
	private String getParams(final Context context) {
		String result = null;
		try {
			final PackageManager pm = context.getPackageManager();
			final PackageInfo pi = pm.getPackageInfo(context.getPackageName(),
					0);
			final String appname = pm.getApplicationLabel(
					context.getApplicationInfo()).toString();
			final String appver = pi.versionName;
			final ConnectivityManager cm = (ConnectivityManager) context
			.getSystemService(Context.CONNECTIVITY_SERVICE);

			boolean isWifi = false;
			boolean isMobile = false;
			// getNetworkInfo returns null for a network type the device lacks; the resulting
			// exception is caught and that flag stays false.
			if (permission_ANS) {
				try{
					isWifi = cm
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
					.isConnectedOrConnecting();
				}catch(final Exception e){
					Log.w(_TAG, "no supported device.isWifi");
				}
				try{
					isMobile = cm
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
					.isConnectedOrConnecting();
				}catch(final Exception e){
					Log.w(_TAG, "no supported device.isMobile");
				}
			}
			String network = null;
			// Mobile wins when both are connected; when neither is, network_type is omitted.
			if( isMobile ){
				network = "carrier";
			}else if( isWifi ){
				network = "wifi";
			}

			final String auid = this.getAuid();
			if( auid == null ) {
				Log.e(_TAG, "AUID not defined");
				result = null;
			}else{
				final StringBuilder stringbuilder = new StringBuilder();
				extend_request_param(stringbuilder, "auid", auid );
				extend_request_param(stringbuilder, "pgid", null );
				extend_request_param(stringbuilder, "sdk_type", "1");
				extend_request_param(stringbuilder, "sdk_ver", SDKVERSION);
				extend_request_param(stringbuilder, "app_name", appname);
				extend_request_param(stringbuilder, "app_ver", appver);
				extend_request_param(stringbuilder, "publisher_tag", null);
				extend_request_param(stringbuilder, "format", "html");
				extend_request_param(stringbuilder, "is_first", "true");
				extend_request_param(stringbuilder, "source_adnw", null);
				extend_request_param(stringbuilder, "network_type", network);
				result = stringbuilder.toString();
			}

		} catch (final PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			result = null;
		}catch (final Exception ex) {
			ex.printStackTrace();
			result = null;
		}

		return result;
	}

	/**
	 * 引数をparam文字列に追加します。
	 * @param stringbuilder
	 * @param name
	 * @param value
	 */
	private void extend_request_param(final StringBuilder stringbuilder, final String name, final String value ) {

		if( value != null && value.length() > 0){
			try{
				stringbuilder.append("&").append(name).append("=").append(Uri.encode(value));
			}catch(final Exception e){
				Log.e(_TAG, "exception caught in MasAdView extend_request_param, " + e.getMessage());
			}
		}
	}


	/**
	 * Pauses the page's refresh when focus is lost and resumes it on regaining focus, but only
	 * after the first load.
	 */
	@Override
	public void onWindowFocusChanged(final boolean hasWindowFocus) {
		if (hasWindowFocus) {
			if (webView != null && firstLoaded) {
				webView.loadUrl("javascript:startRequestInterval()");
			}
		} else {
			if (webView != null && firstLoaded) {
				webView.loadUrl("javascript:stopRequest()");
			}
		}
	}

	/**
	 * Same pause and resume for window visibility; other visibility values are ignored.
	 */
	@Override
	protected void onWindowVisibilityChanged(final int visibility) {
		if (visibility == View.VISIBLE) {
			if (webView != null && firstLoaded) {
				webView.loadUrl("javascript:startRequestInterval()");
			}
		} else if (visibility == View.INVISIBLE || visibility == View.GONE) {
			if (webView != null && firstLoaded) {
				webView.loadUrl("javascript:stopRequest()");
			}
		}
	}

	private class ZentemexWebViewClient extends WebViewClient {

		/**
		 * Returning true after stopLoading means the ad page never navigates in this WebView; taps
		 * reach the app only through adClicked.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(final WebView webview, final String url) {

			try{
				webview.stopLoading();
			}catch(final Exception ex){
				ex.printStackTrace();
			}
			return true;
		}

		@Override
		public void onLoadResource(final WebView view, final String url) {
			// The empty branch still runs isNetworkConnected for its side effects, so going
			// offline mid-load hides the view's state and spends a retry per resource.
			if (stopped) {
				view.stopLoading();
			} else if (!isNetworkConnected()) {
			}
		}

		@Override
		public void onPageFinished(final WebView view, final String url) {
			// Any title containing "404", such as "Error 404", is treated as a failed load.
			final String title = view.getTitle();
			int is404 = -1;
			if (title != null) {
				is404 = title.indexOf("404");
			}
			if (is404 != -1) {
				adStatus = 0;
				viewGone();
				checkFailed();
			}
		}

		@Override
		public void onReceivedError(final WebView view, final int errorCode,
				final String description, final String failingUrl) {
			adStatus = 0;
			viewGone();
			checkFailed();

		}
	}

	private class ZentemexWebChromeClient extends WebChromeClient{
		@Override
		public boolean onJsAlert(final WebView view, final String url,
				final String message, final JsResult result) {

			// Returning true marks the alert as handled, so the WebView shows no dialog.
			return true;
		}
	}

	/**
	 * The page script calls these methods off the UI thread, so state changes that touch views are
	 * posted to the handler.
	 */
	private class AndroidBridge {

		/**
		 * 初回リクエスト時の結果コールバックインターフェース
		 * JavaScriptからCallします
		 * @throws Exception
		 */
		@SuppressWarnings("unused")
		@JavascriptInterface
		public void adFirstResult() throws Exception {

			handler.post(new Runnable() {
				@Override
				public void run() {
					adStatus = 1;
					viewVisible();
					if (listener != null) {
						// Posted again, so onReceiveAd runs after this runnable finishes, by which
						// point firstLoaded is true and the timer is cancelled.
						handler.post(new Runnable() {
							@Override
							public void run() {
								listener.onReceiveAd();
							}
						});
					}
					firstLoaded = true;
					if (adCheckTimer != null) {
						adCheckTimer.cancel();
						adCheckTimer = null;
					}
					CookieSyncManager.getInstance().sync();
				}
			});
		}

		/**
		 * 広告リフレッシュ時の結果コールバックインターフェース
		 * JavaScriptからCallします
		 * @param refreshResult
		 * @throws Exception
		 */
		@SuppressWarnings("unused")
		@JavascriptInterface
		public void adRefreshResult(final int refreshResult) throws Exception {

			// A result of 1 counts as success; any other value reports a refresh failure without
			// changing adStatus.
			if (refreshResult == 1) {
				adStatus = 1;
				if (listener != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onReceiveRefreshedAd();
						}
					});
				}
			} else if (listener != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onFailedToReceiveRefreshedAd();
					}
				});
			}
		}

		/**
		 * 広告タップ時のコールバックメソッド
		 * JavaScriptからCallします
		 */
		@SuppressWarnings("unused")
		@JavascriptInterface
		public void adClicked(final int type, final String adurl) throws Exception {

			// The URL arrives encoded and is decoded with the default charset. Type 1 opens the
			// in-app click activity with the "url" extra; every other type hands the URL to the
			// system ACTION_VIEW handler. Invalid URLs are only logged.
			final String url = URLDecoder.decode(adurl);
			if (URLUtil.isValidUrl(url)) {
				if (type == 1) {
					final Intent intent = new Intent(ct,
							MasAdTabletClickWebview.class);
					intent.putExtra("url", url);
					ct.startActivity(intent);
				} else if (type == 2) {

					final Uri uri = Uri.parse(url);
					final Intent it = new Intent(Intent.ACTION_VIEW, uri);
					ct.startActivity(it);

				} else {

					final Uri uri = Uri.parse(url);
					final Intent it = new Intent(Intent.ACTION_VIEW, uri);
					ct.startActivity(it);

				}
			} else {
				Log.w(_TAG, "Invalid url-pattern!");
			}

		}

		/**
		 * 広告の表示サイズを取得します。
		 *
		 *
		 * @return カンマ区切り文字列でorientation、幅の比率、高さの比率の順の文字列
		 */
		@SuppressWarnings("unused")
		@JavascriptInterface
		public String getAdViewScale(){

			// For a 1280x800 landscape screen at density 1.0, this returns
			// "2,1.7582418,1.0989011": orientation, then each side divided by density and 728.
			final Resources r = ct.getResources();
			final int wPixels = r.getDisplayMetrics().widthPixels;
			final int hPixels = r.getDisplayMetrics().heightPixels;
			final float density = r.getDisplayMetrics().density;
			final int ori = r.getConfiguration().orientation;
			return ori + "," + (wPixels / density / 728.0F) + "," + (hPixels / density / 728.0F);
		}
	}
}
