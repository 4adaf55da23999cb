package zentemex.ad.sdk.android.openx.tablet;

/**
 * MasAdTablet用のコールバックのabstractクラスです。
 *
 */
abstract public class MasAdTabletListener {

	/**
	 * バナー広告受信時にコールされます。
	 */
	abstract public void onReceiveAd();

	/**
	 * バナー広告受信失敗時にコールされます。
	 */
	abstract public void onFailedToReceiveAd();
	
	/**
	 * 通常は使用することはありません。
	 */
	abstract public void onReceiveRefreshedAd();
	
	/**
	 * 通常は使用することはありません。
	 */
	abstract public void onFailedToReceiveRefreshedAd();
}
