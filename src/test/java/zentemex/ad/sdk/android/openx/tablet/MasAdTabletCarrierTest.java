/*
 * Checks the two ways the ad view decides the carrier. With READ_PHONE_STATE granted, the SIM
 * operator name decides. With the permission denied, the view asks the ad server instead, and
 * AdServerStub answers for it on the port taken from the masad.domain property.
 */
package zentemex.ad.sdk.android.openx.tablet;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AdServerStub;

@RunWith(RobolectricTestRunner.class)
public class MasAdTabletCarrierTest {

	@Test
	public void carrierFromSimOrAdServer() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf(app.getSystemService(TelephonyManager.class)).setSimOperatorName("NTT DOCOMO");
		final MasAdTabletView sim = new MasAdTabletView(app);
		assertTrue(sim.isDocomo());
		assertFalse(sim.isKddi());

		// The denial only affects views created afterwards, so a new view is built that cannot
		// read the SIM.
		shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
		final MasAdTabletView server = new MasAdTabletView(app);
		// The server stub is not started yet, so nothing answers and the check gives false.
		assertFalse(server.isSoftbank());
		// masad.domain has the form host:port, so index 1 holds the port; for example
		// "localhost:8080" gives port 8080.
		final String[] domain = System.getProperty("masad.domain").split(":");
		final HttpServer stub = AdServerStub.start(Integer.parseInt(domain[1]), "SoftBank");
		try {
			assertTrue(server.isSoftbank());
			assertFalse(server.isKddi());
		} finally {
			// A delay of 0 stops the server at once, freeing the port for other tests.
			stub.stop(0);
		}
	}
}
