/*
 * Robolectric tests that start the sample activity, take out its ad view and the WebView inside
 * it, and swap in a listener that records callbacks. callBridge calls methods of the
 * "medibaappsdk" JavaScript interface from a worker thread, the way the ad page's script would,
 * and then drains the main looper. Each recorded callback notes whether it ran on the main thread,
 * so comparing the list also checks threading. The tests cover request URLs, retries after load
 * errors, refresh results, click handling, display scale, lifecycle pauses and destroy.
 */
package zentemex.ad.sdk.android.openx.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import zentemex.ad.sdk.android.openx.tablet.example.MasAdTabletExampleActivity;

@RunWith(RobolectricTestRunner.class)
public class MasAdTabletViewTest {

	/**
	 * Every ad request URL must begin with this prefix, which is built from the masad.domain
	 * system property.
	 */
	private static final String ADURL = "https://" + System.getProperty("masad.domain") + "/sadr/1.0/?";

	private final List<String> calls = new ArrayList<>();
	private final MasAdTabletListener recorder = new MasAdTabletListener() {
		@Override
		public void onReceiveAd() {
			record("onReceiveAd");
		}

		@Override
		public void onFailedToReceiveAd() {
			record("onFailedToReceiveAd");
		}

		@Override
		public void onReceiveRefreshedAd() {
			record("onReceiveRefreshedAd");
		}

		@Override
		public void onFailedToReceiveRefreshedAd() {
			record("onFailedToReceiveRefreshedAd");
		}
	};
	private Application app;
	private ActivityController<MasAdTabletExampleActivity> controller;
	private MasAdTabletView view;
	private WebView webView;

	private void record(final String callback) {
		// A callback delivered on another thread gets a suffix, so an assertion such as
		// List.of("onReceiveAd") also proves it ran on the main thread.
		calls.add(Looper.myLooper() == Looper.getMainLooper() ? callback : callback + " off the main thread");
	}

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// showBanner later denies ACCESS_NETWORK_STATE to show that a view without it loads
		// nothing.
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
	}

	/** サンプルActivityを起動し、その広告Viewを取り出します。 */
	private void showExample() {
		controller = Robolectric.buildActivity(MasAdTabletExampleActivity.class).setup();
		// The inner WebView is the ad view's first child.
		view = (MasAdTabletView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
		webView = (WebView) view.getChildAt(0);
		// The recorder replaces the sample's logging listener only after setup, so only callbacks
		// that happen after setup end up in calls.
		view.setAdListener(recorder);
	}

	/** 広告ページのJavaScriptに代わり、ブリッジのメソッドをJavaScriptのスレッドから呼びます。 */
	private Object callBridge(final String name, final Object... args) throws Exception {
		final Object bridge = shadowOf(webView).getJavascriptInterface("medibaappsdk");
		// getMethods returns only public methods, and the first one whose name matches is used, so
		// overloads are not told apart.
		for (final Method method : bridge.getClass().getMethods()) {
			if (method.getName().equals(name)) {
				// WebView exposes only methods with @JavascriptInterface to page scripts, so a
				// bridge method without it could not be called by the real ad page.
				assertTrue(name + " is hidden from JavaScript", method.isAnnotationPresent(JavascriptInterface.class));
				// The bridge class may not be public, and without this, invoking its method by
				// reflection can throw IllegalAccessException.
				method.setAccessible(true);
				final Object[] result = new Object[1];
				final Exception[] error = new Exception[1];
				// The one-element arrays carry the result or exception out of the lambda, because
				// a lambda can only capture effectively final locals.
				final Thread thread = new Thread(() -> {
					try {
						result[0] = method.invoke(bridge, args);
					} catch (final Exception e) {
						error[0] = e;
					}
				});
				thread.start();
				thread.join();
				if (error[0] != null) {
					throw error[0];
				}
				// Runs the tasks the bridge posted to the main thread, so their callbacks are
				// recorded before callBridge returns.
				shadowOf(Looper.getMainLooper()).idle();
				return result[0];
			}
		}
		throw new NoSuchMethodException(name);
	}

	@Test
	public void showBanner() throws Exception {
		showExample();
		final String url = shadowOf(webView).getLastLoadedUrl();
		assertTrue(url, url.startsWith(ADURL));
		for (final String param : new String[] {"&auid=12345", "&sdk_type=1", "&sdk_ver=1.0.0", "&app_name=",
				"&format=html", "&is_first=true", "&network_type="}) {
			assertTrue(url + " lacks " + param, url.contains(param));
		}
		callBridge("adFirstResult");
		assertEquals(List.of("onReceiveAd"), calls);
		assertEquals(View.VISIBLE, view.getVisibility());

		// This view never gets an auid, so start loads no URL.
		final MasAdTabletView noAuid = new MasAdTabletView(controller.get());
		noAuid.start();
		assertNull(shadowOf((WebView) noAuid.getChildAt(0)).getLastLoadedUrl());

		// Once ACCESS_NETWORK_STATE is denied, start loads nothing even when an auid is set.
		shadowOf(app).denyPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
		final MasAdTabletView noPermission = new MasAdTabletView(controller.get());
		noPermission.setAuid("12345");
		noPermission.start();
		assertNull(shadowOf((WebView) noPermission.getChildAt(0)).getLastLoadedUrl());
	}

	@Test
	public void noAdRetriesTwiceThenFails() throws Exception {
		showExample();
		final WebViewClient client = shadowOf(webView).getWebViewClient();
		for (int attempt = 1; attempt <= 2; attempt++) {
			// Loading about:blank first means the next check sees a fresh reload of the ad URL and
			// not the first request.
			webView.loadUrl("about:blank");
			// The first two errors each reload the ad URL without telling the listener.
			client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "no ad", ADURL);
			assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith(ADURL));
			assertTrue(calls.isEmpty());
		}
		// The third error gives up: the view is hidden and onFailedToReceiveAd is reported once.
		client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "no ad", ADURL);
		assertEquals(View.GONE, view.getVisibility());
		assertEquals(List.of("onFailedToReceiveAd"), calls);

		// An ad that arrives after the view has given up still makes it visible again.
		callBridge("adFirstResult");
		assertEquals(View.VISIBLE, view.getVisibility());
	}

	@Test
	public void refreshReportsResult() throws Exception {
		showExample();
		// An argument of 1 reports a refreshed ad and 0 reports a failed refresh, in call order.
		callBridge("adRefreshResult", 1);
		callBridge("adRefreshResult", 0);
		assertEquals(List.of("onReceiveRefreshedAd", "onFailedToReceiveRefreshedAd"), calls);
	}

	@Test
	public void clickOpensLandingPage() throws Exception {
		showExample();
		final String lp = "http://example.com/lp?id=1&from=ad";
		// Type 1 opens MasAdTabletClickWebview. The encoded
		// "http%3A%2F%2Fexample.com%2Flp%3Fid%3D1%26from%3Dad" has to arrive decoded as the
		// original lp in the "url" extra.
		callBridge("adClicked", 1, URLEncoder.encode(lp, "UTF-8"));
		final Intent intent = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(MasAdTabletClickWebview.class.getName(), intent.getComponent().getClassName());
		assertEquals(lp, intent.getStringExtra("url"));
		final MasAdTabletClickWebview landing = Robolectric.buildActivity(MasAdTabletClickWebview.class, intent).setup().get();
		final WebView page = (WebView) ((ViewGroup) landing.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(lp, shadowOf(page).getLastLoadedUrl());
		assertTrue(page.getSettings().getJavaScriptEnabled());

		// Type 2 opens the decoded URL with ACTION_VIEW in an outside app instead.
		callBridge("adClicked", 2, URLEncoder.encode(lp, "UTF-8"));
		final Intent browser = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(Uri.parse(lp), browser.getData());

		// getNextStartedActivity removes each intent it returns, so null here means this text
		// started nothing.
		callBridge("adClicked", 1, "not a url");
		assertNull(shadowOf(controller.get()).getNextStartedActivity());
	}

	@Test
	@Config(qualifiers = "w1456dp-h728dp-land-mdpi")
	public void adViewScaleFromDisplay() throws Exception {
		showExample();
		assertEquals("2,2.0,1.0", callBridge("getAdViewScale"));
	}

	@Test
	public void lifeCycleStopsAndRestartsRequests() throws Exception {
		showExample();
		// Reports an ad first, so the lifecycle calls act on a view that is already showing an ad.
		callBridge("adFirstResult");
		controller.pause();
		assertEquals("javascript:stopRequest()", shadowOf(webView).getLastLoadedUrl());
		controller.resume();
		assertEquals("javascript:startRequest()", shadowOf(webView).getLastLoadedUrl());
		view.onWindowFocusChanged(false);
		assertEquals("javascript:stopRequest()", shadowOf(webView).getLastLoadedUrl());
		view.onWindowFocusChanged(true);
		// Getting window focus back runs startRequestInterval, whereas onResume runs startRequest.
		assertEquals("javascript:startRequestInterval()", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void destroyBeforeAdCheckDoesNotFail() throws Exception {
		showExample();
		view.destroy();
		// Waits past the view's delayed work and then drains the main looper, so any task still
		// queued after destroy would run and show up in calls.
		Thread.sleep(5500);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(calls.isEmpty());
	}
}
