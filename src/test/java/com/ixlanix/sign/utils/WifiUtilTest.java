/*
 * Checks the Wi-Fi helper against a Robolectric WifiManager whose scan results are set with
 * AppStart.wifi and network: saving passwords, reading the current connection, timing downloads,
 * ordering networks for connection attempts, and placing a password where a network's capabilities
 * string says it belongs. The first two tests call BackEnd.start first, because the speed check
 * reads files that BackEnd serves and the connect test saves networks and waits for an
 * asynchronous answer; the third test only uses the WifiManager.
 */
package com.ixlanix.sign.utils;

import static com.ixlanix.sign.AppStart.network;
import static com.ixlanix.sign.AppStart.wifi;
import static com.ixlanix.sign.BackEnd.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.ixlanix.sign.BackEnd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class WifiUtilTest {

    /**
     * Matches against the SSID wrapped in double quotes, the form WifiConfiguration.SSID is stored
     * in; it returns null when nothing matches, so a save that never happened makes the field read
     * after it throw and fails the test.
     */
    static WifiConfiguration configured(WifiManager wifiManager, String ssid) {
        for (WifiConfiguration configuration : wifiManager.getConfiguredNetworks()) {
            if (configuration.SSID.equals("\"" + ssid + "\"")) {
                return configuration;
            }
        }
        return null;
    }

    @Test
    public void wifiTools() throws Exception {
        BackEnd.start();
        WifiManager wifiManager = wifi(network("Office", "[ESS]", -50), network("Home", "[WPA-PSK-TKIP]", -70),
                network("Work", "[WPA2-PSK-CCMP][ESS]", -60));
        // Home is WPA-PSK and Work is WPA2 with ESS; both must get the password as a quoted
        // preSharedKey, and Work's wepKeys[0] must stay null, so the password is not also written
        // as a WEP key.
        WifiUtil.configureWiFi("Home", "secret");
        assertEquals("\"secret\"", configured(wifiManager, "Home").preSharedKey);
        WifiUtil.configureWiFi("Work", "secret");
        assertEquals("\"secret\"", configured(wifiManager, "Work").preSharedKey);
        assertNull(configured(wifiManager, "Work").wepKeys[0]);
        assertTrue(shadowOf(wifiManager).wasConfigurationSaved());

        // With a null argument the helper is expected to report Office, and a level equal to the
        // -50 dBm signal mapped by calculateSignalLevel onto 0..99.
        CurrentConnectionInfo current = WifiUtil.getCurrentConnectionInfo(null);
        assertEquals("Office", current.connectionName);
        assertEquals(Integer.valueOf(WifiManager.calculateSignalLevel(-50, 100)), current.level);

        // A 1000-byte file in the served folder means getDummyFileUrls returns at least one URL to
        // download.
        Files.write(new File(BackEnd.files, "speed.bin").toPath(), new byte[1000]);
        String[] urls = WifiUtil.getDummyFileUrls();
        assertTrue(urls.length >= 1);
        int speed = WifiUtil.calculateCurrentWiFiSpeed(urls);
        // Each URL must add more than 9000 and at most 10000, so with one URL the result lies in
        // 9001..10000.
        assertTrue(speed > 9000 * urls.length && speed <= 10000 * urls.length);
        // Only answers of 200 count.
        assertTrue(WifiUtil.calculateCurrentWiFiSpeed(new String[]{BackEnd.URL + "files/none.bin"}) == 0);
    }

    @Test
    public void networksAreTriedWeakestFirstSavedOnesBeforeTheRest() throws Exception {
        BackEnd.start();
        // Signals are A -40, B -80, C -60 and D -70 dBm; only A and C are saved below.
        wifi(network("A", "[ESS]", -40), network("B", "[ESS]", -80), network("C", "[ESS]", -60), network("D", "[ESS]", -70));
        SharedPreferencesUtil.SavedWifiNetwork a = new SharedPreferencesUtil.SavedWifiNetwork();
        // A is saved under its quoted name and C under its bare name, and both still sort into the
        // saved group, so either form matches a scan result.
        a.name = "\"A\"";
        a.passwords = new String[]{"pa"};
        SharedPreferencesUtil.SavedWifiNetwork c = new SharedPreferencesUtil.SavedWifiNetwork();
        c.name = "C";
        // C, saved with no passwords, is passed over; A is the connection that the Wi-Fi has.
        c.passwords = null;
        SharedPreferencesUtil.setSavedWifiNetworks(new SharedPreferencesUtil.SavedWifiNetwork[]{a, c});
        AtomicReference<Boolean> online = new AtomicReference<>();
        // The callback stores the connect result, which stays null until the asynchronous attempt
        // ends; that is what waitFor polls below.
        WifiUtil.connectToInternetAsync(online::set);
        List<ScanResult> order = WifiUtil.GetScanResults();
        String[] ssids = new String[order.size()];
        for (int i = 0; i < ssids.length; i++) {
            ssids[i] = order.get(i).SSID;
        }
        // Saved networks come first, weakest first: C (-60) before A (-40). The rest follow the
        // same way: B (-80) before D (-70).
        assertArrayEquals(new String[]{"C", "A", "B", "D"}, ssids);
        waitFor(() -> online.get() != null);
        assertTrue(online.get());
    }

    @Test
    public void thePasswordGoesWhereTheNetworksSecurityWantsIt() {
        WifiManager wifiManager = wifi(network("Office", "[ESS]", -50), network("Wpa2", "[WPA2-PSK-CCMP]", -60),
                network("Wep", "[WEP]", -60), network("Open", "[ESS]", -60));
        // Each network is configured through the branch that its capabilities string selects.
        for (String ssid : new String[]{"Wpa2", "Wep", "Open"}) {
            WifiUtil.connectToWifi(ssid, "pw");
        }
        assertEquals("\"pw\"", configured(wifiManager, "Wpa2").preSharedKey);
        // The WEP network gets the quoted password in wepKeys[0] and allows the WEP40 group
        // cipher.
        assertEquals("\"pw\"", configured(wifiManager, "Wep").wepKeys[0]);
        assertTrue(configured(wifiManager, "Wep").allowedGroupCiphers.get(WifiConfiguration.GroupCipher.WEP40));
        WifiConfiguration open = configured(wifiManager, "Open");
        // The open network allows key management NONE and carries no WEP key and no pre-shared
        // key.
        assertTrue(open.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        assertNull(open.wepKeys[0]);
        assertNull(open.preSharedKey);
        // An SSID that is not among the scan results gives false.
        assertFalse(WifiUtil.connectToWifi("Away", "pw"));
        // Office is an open [ESS] network, yet a null password gives false and "pw" gives true.
        assertTrue(!WifiUtil.connectToWifi("Office", (String) null) && WifiUtil.connectToWifi("Office", "pw"));
    }
}
