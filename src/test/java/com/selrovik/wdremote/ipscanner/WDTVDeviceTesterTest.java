/*
 * Probes with WDTVDeviceTester the way the scanner does, first where the device answers and then
 * where nothing does. It then builds a WDTVLocalDevice from the probe's reply and asks
 * NetworkHelper for its version. The device's recorded requests show that both calls reached it
 * and which path the second one used.
 */
package com.selrovik.wdremote.ipscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.selrovik.wdremote.core.impl.NetworkHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import host.DeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class WDTVDeviceTesterTest {

    @Test
    public void probeFindsThePlayerWhoseLaterRequestsReachItsEndpoint() throws Exception {
        DeviceStandIn device = new DeviceStandIn().start();
        try {
            // The second constructor argument picks the host that is probed: 1 reaches the one the
            // device listens on, and 3 reaches nothing.
            int[] wifiAddress = { 127, 0, 0, 2 };
            // isWebRemoteDevice returns the device's reply as a map, or null when no device
            // answers.
            Map<Object, String> found = new WDTVDeviceTester(wifiAddress, 1).isWebRemoteDevice();
            assertEquals("WD TV Live", found.get("model_name"));
            // The probe is the device's first request, and its body is compared exactly.
            assertEquals("{'version':''}", device.getRequests().get(0).body);
            // Nothing answers on 127.0.0.3: no device there.
            assertNull(new WDTVDeviceTester(wifiAddress, 3).isWebRemoteDevice());

            // As SecondaryIPScannerTask builds the device found: from the CGI URL probed.
            WDTVLocalDevice scanned = new WDTVLocalDevice("http://127.0.0.1:3388/cgi-bin/toServerValue.cgi",
                    found.get("model_name"), found.get("device_name"), "\"HomeWifi\"");
            // The version lookup is the device's second request, and it must reach the CGI path
            // given in the scanned device's URL.
            Map<Object, String> version = NetworkHelper.getNetworkHelper().getDeviceVersion(scanned);
            assertEquals("1.10.13", version.get("firmware_version"));
            assertEquals("2.0.1", version.get("webremote_version"));
            assertEquals(DeviceStandIn.CGI_PATH, device.getRequests().get(1).path);
        } finally {
            device.stop();
        }
    }
}
