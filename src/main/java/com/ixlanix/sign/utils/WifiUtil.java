/*
 * Wraps the Android WifiManager and ConnectivityManager, reached through
 * TvApplication.APPLICATION_CONTEXT, to scan for networks, join them and check that the device
 * reaches the internet. connectToInternetAsync scans, puts the scan list in order with saved
 * networks first, and then tries each network on a worker thread. Each try goes through
 * connectToWifi(SSID, saved networks): it first uses a configuration the system already stores,
 * then tries each saved password through connectToWifi(name, password). A join counts only when
 * isConnectedToInternet also succeeds. SSIDs are always compared after addQuotesIfNeeded has been
 * applied to both sides, so quoted and unquoted forms of a name match.
 */
package com.ixlanix.sign.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.ixlanix.sign.TvApplication;
import com.ixlanix.sign.httpservice.HttpServiceClient;
import com.ixlanix.sign.httpservice.dto.DummyFileUrlsDTO;
import com.ixlanix.sign.httpservice.response.Response;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class WifiUtil {

    /**
     * Security kinds returned by getSecurity. The values are distinct powers of two, but each call
     * yields exactly one of them and the shown callers compare with ==, never as a bit mask.
     */
    private static final int SECURITY_NONE = 1;
    private static final int SECURITY_WEP = 2;
    private static final int SECURITY_WPS = 4;
    private static final int SECURITY_WPA = 8;
    private static final int SECURITY_WPA2 = 16;
    private static final int SECURITY_LEAP = 32;

    static public void enableWiFi() {
        WifiManager wifiManager = (WifiManager) TvApplication.APPLICATION_CONTEXT
                .getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(true);
    }

    static public void disableWiFi() {
        WifiManager wifiManager = (WifiManager) TvApplication.APPLICATION_CONTEXT
                .getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(false);
    }

    /**
     * Turns Wi-Fi on and asks for a fresh scan, then returns whatever list the manager holds; the
     * scan runs on its own, so the list may be from an earlier scan.
     */
    public static List<ScanResult> GetScanResults() {
        WifiManager wifiManager = (WifiManager) TvApplication.APPLICATION_CONTEXT
                .getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(true);
        wifiManager.startScan();

        // Polls at most five times, sleeping 3000 ms only while the list is null, so the caller
        // blocks for at most about 15 s; a list still null after the last wait is returned as
        // null.
        for (int i = 0; i < 5 && wifiManager.getScanResults() == null; i++) {
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
                // An interrupted wait gives null, which connectToInternetAsync treats as "no
                // networks" and reports as a failure.
                return null;
            }
        }

        return wifiManager.getScanResults();
    }

    /**
     * The scan and sorting run on the calling thread, which can block it for up to about 15 s. The
     * callback runs on the calling thread when there are no scan results, and otherwise on the
     * worker thread started below.
     */
    static public void connectToInternetAsync(final ConnectToInternetCallback callback) {
        List<ScanResult> wifiList = GetScanResults();
        SharedPreferencesUtil.SavedWifiNetwork[] savedWifiNetworks;

        if (wifiList == null) {
            if (callback != null)
                callback.done(false);
            return;
        } else {
            // Exchange sort by level in ascending order, so a network at -80 dBm comes before one
            // at -50 dBm; ties keep their order.
            for (int i = 0; i < wifiList.size() - 1; i++)
                for (int j = i + 1; j < wifiList.size(); j++) {
                    if (wifiList.get(j).level < wifiList.get(i).level) {
                        ScanResult aux = wifiList.get(i);
                        wifiList.set(i, wifiList.get(j));
                        wifiList.set(j, aux);
                    }
                }

            // put saved connections up
            savedWifiNetworks = SharedPreferencesUtil.getSavedWifiNetworks();
            // Moves every visible saved network to the front and leaves the remaining networks in
            // their sorted order. When no networks are saved, the sorted list is used as it is.
            if (savedWifiNetworks != null) {
                int counter = 0;
                for (int i = 0; i < wifiList.size(); i++) {
                    ScanResult thisNetwork = wifiList.get(i);
                    for (SharedPreferencesUtil.SavedWifiNetwork savedNetwork : savedWifiNetworks) {
                        // A saved entry with a null name can never match, and both sides are
                        // quoted before the comparison.
                        if (savedNetwork.name != null && addQuotesIfNeeded(savedNetwork.name).equals(addQuotesIfNeeded(thisNetwork.SSID))) {
                            // found it
                            wifiList.remove(i);
                            // Removing at i and inserting at counter (always at most i) shifts
                            // entries counter..i-1 one place right, so index i+1 still holds the
                            // next unvisited network. For example, with saved B and D in
                            // [A,B,C,D], the list becomes [B,A,C,D] and then [B,D,A,C].
                            wifiList.add(counter++, thisNetwork);
                            break;
                        }
                    }
                }
            }
        }

        // wifiList and savedWifiNetworks are each assigned only once above, so the anonymous
        // Runnable can capture them.
        Thread apsearchThread = new Thread(new Runnable() {
            @Override
            public void run() {

                for (ScanResult scanResult : wifiList) {

                    // Tries the stored configuration first, then the saved passwords for this
                    // SSID; a true result only means the join requests were accepted.
                    boolean connectSucceeded = connectToWifi(scanResult.SSID, savedWifiNetworks);

                    // The internet probe is needed as well, because a network that accepts the
                    // join may still have no route out; on failure the loop moves on to the next
                    // network.
                    if (connectSucceeded && isConnectedToInternet()) {
                        if (callback != null)
                            callback.done(true);
                        return;
                    }

                }

                // After every network has failed, the result reports whatever connection the
                // device has ended up on.
                if(callback != null)
                    callback.done(isConnectedToInternet());

            }
        });
        apsearchThread.start();
    }

    /**
     * Receives true only after a probed internet connection; Boolean is boxed, but the shown
     * callers always pass a value.
     */
    public interface ConnectToInternetCallback {
        void done(Boolean success);

    }

    /**
     * Makes up to five requests for the list of download URLs used by calculateCurrentWiFiSpeed,
     * and returns the first valid list.
     */
    static String[] getDummyFileUrls() {

        for (int i = 0; i < 5; i++) {

            Response response = HttpServiceClient.getDummyFileUrls();

            // A reply counts only when it is HTTP 200 and carries a DummyFileUrlsDTO; any other
            // reply is retried.
            if (response != null && response.responseCode == HttpURLConnection.HTTP_OK && response.baseDTO != null && response.baseDTO instanceof DummyFileUrlsDTO) {
                return ((DummyFileUrlsDTO) response.baseDTO).fileUrls;
            }

            try {
                // Waits 2000 ms even after the fifth failure. An interrupt is printed and ignored,
                // so the loop continues.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }

        // An empty array makes calculateCurrentWiFiSpeed return 0.
        return new String[0];
    }

    /**
     * Scores each URL by how far its full download, including the connection setup, finishes under
     * 10000 ms, and returns the sum of those scores; an empty array scores 0.
     */
    static int calculateCurrentWiFiSpeed(String[] dummyFileUrls) {

        int bestSpeed = 0;

        for (String urlStr : dummyFileUrls) {

            int responseCode = -1;
            HttpURLConnection urlConnection = null;
            final long initialTime = System.currentTimeMillis();

            try {

                // The random query value makes each request URL different from the last one.
                final URL url = new URL(urlStr + "?aux=" + Utils.getRandomPartOfUrl());
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setConnectTimeout(1500);
                urlConnection.setReadTimeout(3000);
                urlConnection.setRequestProperty("Content-Type", "text/plain");
                InputStream in = urlConnection.getInputStream();

                // Reads the whole body and discards it, so the elapsed time covers the complete
                // transfer.
                while (in.read() != -1) {
                }

            } catch (Exception e) {
                // the response code is read below
            }
            finally {
                if (urlConnection != null) {
                    try {
                        // The response code is read in finally, so a transfer cut by the 3000 ms
                        // read timeout after a 200 header still scores by its elapsed time, while
                        // a failed connect leaves -1.
                        responseCode = urlConnection.getResponseCode();
                    } catch (IOException e1) {
                    }
                    urlConnection.disconnect();
                }
            }

            final long finalTime = System.currentTimeMillis();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                // Example: downloads taking 2500 ms and 12000 ms give 7500 and -2000. The second
                // is dropped, so the method returns 7500.
                final long speed = 10000 + initialTime - finalTime;

                if (speed > 0) {
                    bestSpeed += speed;
                }
            }
        }

        return bestSpeed;
    }

    /**
     * Waits until the active network reports CONNECTED, then checks that an HTTP request to
     * google.com returns 200. Any failure or an interrupt gives false.
     */
    static Boolean isConnectedToInternet() {

        try {
            for (int i = 0; i < 3; i++) {

                ConnectivityManager connectivityManager = (ConnectivityManager)
                        TvApplication.APPLICATION_CONTEXT.getSystemService(Context.CONNECTIVITY_SERVICE);

                NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

                // Up to three checks 2000 ms apart; if the network is still not connected after
                // the third, the HTTP probe below runs anyway.
                if (activeNetworkInfo == null || activeNetworkInfo.getDetailedState() != NetworkInfo.DetailedState.CONNECTED) {
                    Thread.sleep(2000);
                    continue;
                }

                break;
            }

            // Up to three probes with a 1500 ms connect timeout. Any exception or non-200 code
            // leads to a 2000 ms pause and another try.
            for (int i = 0; i < 3; i++) {

                try {
                    HttpURLConnection urlc = (HttpURLConnection) (new URL("http://www.google.com")
                            .openConnection());
                    urlc.setRequestProperty("User-Agent", "Test");
                    urlc.setRequestProperty("Connection", "close");
                    urlc.setConnectTimeout(1500);
                    urlc.connect();
                    int responseCode = urlc.getResponseCode();
                    urlc.disconnect();

                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        return true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The pause also follows the last failed probe, which adds 2000 ms before false is
                // returned.
                Thread.sleep(2000);

            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            return false;
        }

        return false;
    }

    /**
     * Compares the SSID of the current connection with the given name, both quoted; a null name or
     * no connection info gives false.
     */
    public static boolean isThisCurrentConnection(String currentWifiName) {

        if (currentWifiName == null) {
            return false;
        }
        currentWifiName = addQuotesIfNeeded(currentWifiName);

        boolean ret = false;

        WifiManager wifiManager = (WifiManager) TvApplication.APPLICATION_CONTEXT.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifi = wifiManager.getConnectionInfo();

        if (wifi != null && currentWifiName.equals(addQuotesIfNeeded(wifi.getSSID()))) {
            ret = true;
        }

        return ret;
    }

    /**
     * Joins a network the system already has a configuration for, without touching passwords.
     * Being connected to it already counts as success.
     */
    static boolean connectToWifi(String currentWifiName) {

        boolean ret = true;

        if (!isThisCurrentConnection(currentWifiName)) {

            WifiManager wifiManager = (WifiManager) TvApplication.APPLICATION_CONTEXT.getSystemService(Context.WIFI_SERVICE);
            WifiConfiguration wifiConfig = getWifiConfigurationWithName(currentWifiName);

            // The || chain stops at the first failing step, so after a failed disconnect the
            // network is neither enabled nor reconnected. enableNetwork with true also disables
            // all other configured networks.
            if (wifiConfig == null
                || wifiManager.disconnect() == false
                || wifiManager.enableNetwork(wifiConfig.networkId, true) == false
                || wifiManager.reconnect() == false ) {

                ret = false;
            }
        }

        return ret;
    }

    /**
     * Creates or updates the system configuration for this SSID with the given password, then asks
     * to join. Either argument being null gives false.
     */
    public static Boolean connectToWifi(String currentWifiName, String currentWifiPassword) {

        if (currentWifiName == null || currentWifiPassword == null) {
            return false;
        }
        // Being on this network already returns true without checking the password.
        if (isThisCurrentConnection(currentWifiName)) {
            return true;
        }
        currentWifiName = addQuotesIfNeeded(currentWifiName);
        // A quoted value marks an ASCII passphrase or WEP key for WifiConfiguration, rather than
        // raw hex.
        currentWifiPassword = addQuotesIfNeeded(currentWifiPassword);

        Boolean retValue = false;

        WifiManager wifiManager = (WifiManager) TvApplication.APPLICATION_CONTEXT
                .getSystemService(Context.WIFI_SERVICE);

        // The network must appear in the last scan results, since no new scan is started here; the
        // scan result supplies its security kind.
        ScanResult scanResult = getScanResultOfWifiNetwork(currentWifiName);
        if (scanResult == null) {
            return false;
        }

        WifiConfiguration wifiConfig = getWifiConfigurationWithName(currentWifiName);

        boolean existed = true;
        if (wifiConfig == null) {
            existed = false;
            WifiConfiguration newCfg = new WifiConfiguration();
            newCfg.SSID = currentWifiName;
            wifiConfig = newCfg;
        }

        int security = getSecurity(scanResult);

        // WEP gets key slot 0 with WEP40 group cipher; WPA or WPA2 gets a pre-shared key. Any
        // other kind is joined as open, and the password is ignored.
        if (security == SECURITY_WEP) {
            wifiConfig.wepKeys[0] = currentWifiPassword;
            wifiConfig.wepTxKeyIndex = 0;
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
        } else if (security == SECURITY_WPA || security == SECURITY_WPA2) {
            wifiConfig.preSharedKey = currentWifiPassword;
        } else {
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }

        int connResult;
        // updateNetwork keeps the existing network ID; addNetwork returns a new one, and both
        // return -1 on failure.
        if (existed)
            connResult = wifiManager.updateNetwork(wifiConfig);
        else
            connResult = wifiManager.addNetwork(wifiConfig);

        // The join steps run only with a valid ID and stop at the first step that returns false.
        if (connResult != -1)
            retValue = wifiManager.disconnect()
                    && wifiManager.enableNetwork(connResult, true)
                    && wifiManager.reconnect();

        // The configuration is saved whether or not the join succeeded.
        wifiManager.saveConfiguration();

        return retValue;
    }


    /**
     * Tries the stored configuration, then each saved password for the first saved entry whose
     * name matches this SSID. It returns true at the first success.
     */
    static Boolean connectToWifi(String currentWifiName, SharedPreferencesUtil.SavedWifiNetwork[] wifiNetworks) {
        if (connectToWifi(currentWifiName) == true) {
            return true;
        }

        //passwords
        if(wifiNetworks != null)
        {
            for(SharedPreferencesUtil.SavedWifiNetwork savedNetwork : wifiNetworks){
                if(savedNetwork.name != null && addQuotesIfNeeded(savedNetwork.name).equals(addQuotesIfNeeded(currentWifiName)))
                {
                    // A saved entry with null passwords is treated as having none.
                    for(String password : savedNetwork.passwords != null ? savedNetwork.passwords : new String[0])
                    {
                        if(connectToWifi(currentWifiName, password) == true)
                        {
                            return true;
                        }
                    }

                    // Stops at the first matching entry, so later entries with the same name are
                    // never tried.
                    break;
                }
            }
        }


        return false;
    }

    /**
     * Builds a new configuration from the capability text of the scanned network and adds it. It
     * returns silently when the SSID is null or not in the last scan results.
     */
    public static void configureWiFi(final String SSID, final String networkPass) {

        ScanResult scanResult = getScanResultOfWifiNetwork(SSID);

        if(scanResult == null)
            return;

        String selectedSSID = addQuotesIfNeeded(SSID);
        String passphrase = addQuotesIfNeeded(networkPass);

        WifiConfiguration wifiConfig = new WifiConfiguration();
        wifiConfig.SSID = selectedSSID;

        // Each check is independent, so one network can set several flags; "WPA" also matches
        // capability text containing "WPA2".
        if(scanResult.capabilities.contains("LEAP")){
            wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.LEAP);
        }

        if(scanResult.capabilities.contains("WPA"))
        {
            wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
        }

        if(scanResult.capabilities.contains("WEP")){
            wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
        }

        if(scanResult.capabilities.contains("CCMP"))
        {
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        }

        if(scanResult.capabilities.contains("TKIP")){
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        }

        if(scanResult.capabilities.contains("WEP104")){
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
        }

        if(scanResult.capabilities.contains("WEP40")){
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
        }

        if(scanResult.capabilities.contains("IEEE")){
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
        }

        if(scanResult.capabilities.contains("PSK")){
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        }

        if(scanResult.capabilities.contains("EAP")){
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
        }

        // Key management NONE is set only when neither PSK nor EAP appears.
        if(!scanResult.capabilities.contains("PSK") && !scanResult.capabilities.contains("EAP")){
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }

        // Both RSN and WPA protocols are allowed for every network, whatever its capabilities.
        wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
        wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);

        // Capabilities containing "PSK" (WPA-PSK or WPA2-PSK) get a pre-shared key. Every other
        // network gets the passphrase as WEP key 0.
        if (scanResult.capabilities.contains("PSK"))
        {
            wifiConfig.preSharedKey = passphrase;
        }
        else
        {
            wifiConfig.wepKeys[0] = passphrase;
            wifiConfig.wepTxKeyIndex = 0;
        }

        WifiManager wifiManager = (WifiManager) TvApplication.APPLICATION_CONTEXT
                .getSystemService(Context.WIFI_SERVICE);

        wifiManager.setWifiEnabled(true);

        // The configuration is always added as a new entry, even when one for this SSID already
        // exists. Its ID is enabled with others disabled, and the result is not checked.
        int res = wifiManager.addNetwork(wifiConfig);

        wifiManager.enableNetwork(res, true);

        wifiManager.saveConfiguration();
    }

    /**
     * Wraps a string in double quotes, adding each missing quote on its own side: Home becomes
     * "Home", and "Home becomes "Home". Null stays null.
     */
    public static String addQuotesIfNeeded(String str) {

        if (str == null) {
            return null;
        }

        if (!str.startsWith("\"")) {
            str = "\"" + str;
        }
        if (!str.endsWith("\"")) {
            str = str + "\"";
        }
        return str;
    }

    /**
     * Returns the first stored configuration whose quoted SSID equals the quoted name, or null if
     * none matches.
     */
    static WifiConfiguration getWifiConfigurationWithName(String SSID) {
        SSID = addQuotesIfNeeded(SSID);

        WifiManager wifiManager = (WifiManager) TvApplication.APPLICATION_CONTEXT
                .getSystemService(Context.WIFI_SERVICE);

        List<WifiConfiguration> wifiConfigList = wifiManager.getConfiguredNetworks();
        for (WifiConfiguration wifiConfig : wifiConfigList) {
            if (SSID.equals(addQuotesIfNeeded(wifiConfig.SSID))) {
                return wifiConfig;
            }
        }

        return null;
    }

    /**
     * Checks the capability text in the order WPA, WPA2, WEP, WPS and LEAP, and the first
     * substring found decides the result. SECURITY_NONE means none of them appears.
     */
    static int getSecurity(ScanResult result) {
        if (result.capabilities.contains("WPA")) {
            return SECURITY_WPA;
        } else if (result.capabilities.contains("WPA2")) {
            return SECURITY_WPA2;
        } else if (result.capabilities.contains("WEP")) {
            return SECURITY_WEP;
        } else if (result.capabilities.contains("WPS")) {
            return SECURITY_WPS;
        }
        if (result.capabilities.contains("LEAP")) {
            return SECURITY_LEAP;
        }

        return SECURITY_NONE;
    }

    /**
     * Searches the cached results of the last scan without starting a new one. When several access
     * points share the SSID, the first in the list is returned.
     */
    static ScanResult getScanResultOfWifiNetwork(String SSID) {
        if (SSID == null) {
            return null;
        }
        SSID = addQuotesIfNeeded(SSID);

        WifiManager wifiManager = (WifiManager) TvApplication.APPLICATION_CONTEXT
                .getSystemService(Context.WIFI_SERVICE);

        List<ScanResult> scanResults = wifiManager.getScanResults();

        if (scanResults != null) {
            for (ScanResult scanResult : scanResults) {
                if (SSID.equals(addQuotesIfNeeded(scanResult.SSID))) {
                    return scanResult;
                }
            }
        }

        return null;
    }

    /**
     * Returns the SSID without its quotes and a strength from 0 to 99. Without connection info it
     * returns "Not connected" with strength 0. A null context falls back to the application
     * context.
     */
    public static CurrentConnectionInfo getCurrentConnectionInfo(Context context){
        if(context == null) {
            context = TvApplication.APPLICATION_CONTEXT;
        }
        WifiManager wifiManager = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);

        WifiInfo connectionInfo = wifiManager.getConnectionInfo();
        String name = "Not connected";
        Integer connectionSignalStrength = 0;

        if(connectionInfo != null){

            name = connectionInfo.getSSID();

            List<ScanResult> results = null;

            //repeatedly ask for results, because android sometimes takes a while to return one
            //last case would be at initialization or if scanning takes more than 15 seconds
            wifiManager.startScan();
            for(int i=0; i< 5; i++)
            {
                results = wifiManager.getScanResults();

                if(results != null)
                    break;

                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // An interrupted wait returns null instead of a CurrentConnectionInfo.
                    return null;
                }
            }

            if(results != null){
                String currentSSID = addQuotesIfNeeded(name);
                for(ScanResult result : results){

                    if(connectionInfo != null && currentSSID.equals(addQuotesIfNeeded(result.SSID))){

                        // The strength is the level mapped to 100 buckets, so it runs from 0 to
                        // 99. It stays 0 when no scan result matches the current SSID.
                        connectionSignalStrength = WifiManager.calculateSignalLevel(result.level, 100);
                        break;
                    }
                }
            }


        }

        // Removes at most one quote from each end, the reverse of addQuotesIfNeeded.
        if(name.startsWith("\""))
            name = name.substring(1);

        if(name.endsWith("\""))
            name = name.substring(0, name.length()-1);

        return new CurrentConnectionInfo(name, connectionSignalStrength);

    }


}
