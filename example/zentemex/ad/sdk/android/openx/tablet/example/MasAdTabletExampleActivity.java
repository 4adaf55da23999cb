/*
 * Sample activity that builds an ad view with ad unit id "12345", logs each of the four listener
 * callbacks, and makes the ad view the whole content. It then ties the view's start, stop and
 * destroy calls to the activity's resume, pause and destroy, so the ad only runs while the screen
 * is in front.
 */
package zentemex.ad.sdk.android.openx.tablet.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import zentemex.ad.sdk.android.openx.tablet.MasAdTabletListener;
import zentemex.ad.sdk.android.openx.tablet.MasAdTabletView;

/**
 * MasAdTabletViewを表示するアプリ側のサンプルActivityです。
 *
 */
public class MasAdTabletExampleActivity extends Activity {

	private static final String _TAG = "MasAdTabletExample";
	private MasAdTabletView adView;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adView = new MasAdTabletView(this);
		// Without an auid the view loads nothing when started, so this must be set before onResume
		// calls start.
		adView.setAuid("12345");
		adView.setAdListener(new MasAdTabletListener() {
			@Override
			public void onReceiveAd() {
				Log.i(_TAG, "onReceiveAd");
			}

			@Override
			public void onFailedToReceiveAd() {
				Log.i(_TAG, "onFailedToReceiveAd");
			}

			@Override
			public void onReceiveRefreshedAd() {
				Log.i(_TAG, "onReceiveRefreshedAd");
			}

			@Override
			public void onFailedToReceiveRefreshedAd() {
				Log.i(_TAG, "onFailedToReceiveRefreshedAd");
			}
		});
		// Tests look for the ad view as the first child of android.R.id.content, so it has to be
		// set directly as the content view and not wrapped in another layout.
		setContentView(adView);
	}

	@Override
	protected void onResume() {
		super.onResume();
		adView.start();
	}

	@Override
	protected void onPause() {
		// Pausing makes the view's WebView run javascript:stopRequest(), and resuming makes it run
		// javascript:startRequest().
		adView.stop();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		adView.destroy();
		super.onDestroy();
	}
}
