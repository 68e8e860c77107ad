/*
 * Sets up a connected Wi-Fi network through Robolectric's shadow services and registers two
 * observers on the PVWifiManager singleton. It then fires a connectivity broadcast and checks that
 * both observers hear of it in order, even though the first one throws.
 */
package com.pv.wifi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PVWifiManagerTest {

	@Test
	public void networkChangeReachesEveryObserverEvenAfterOneFails() {
		Context context = RuntimeEnvironment.getApplication();
		// The SSID and BSSID set here are what the observers receive; the expected output shows
		// the SSID inside quotes and the BSSID as given.
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("home");
		shadowOf(info).setBSSID("00:11:22:33:44:55");
		shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		// The active network is reported as a connected Wi-Fi link, so the broadcast describes a
		// Wi-Fi connection.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
						NetworkInfo.State.CONNECTED));

		final List<String> seen = new ArrayList<String>();
		// getInstance hands back a shared manager, so observers added here outlive the test unless
		// they are removed, which the finally block does.
		PVWifiManager manager = PVWifiManager.getInstance();
		manager.getObservers().add(new PVWifiManager.Observer() {
			@Override
			public void onNetworkChanged(String ssid, String bssid) {
				seen.add("first " + ssid);
				throw new IllegalStateException("observer failure");
			}
		});
		manager.getObservers().add(new PVWifiManager.Observer() {
			@Override
			public void onNetworkChanged(String ssid, String bssid) {
				seen.add("second " + ssid + " " + bssid);
			}
		});
		// init is called once both observers are in the list and before any broadcast is sent.
		manager.init(context);
		try {
			context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			// Broadcasts are delivered on the main looper, so idling it runs the receiver and the
			// observers before the assertion.
			shadowOf(Looper.getMainLooper()).idle();
		} finally {
			manager.close();
			manager.getObservers().clear();
		}

		// The first observer's entry precedes the second's, which shows that the exception thrown
		// by the first did not stop delivery to the next.
		assertEquals("[first \"home\", second \"home\" 00:11:22:33:44:55]", seen.toString());
	}
}
