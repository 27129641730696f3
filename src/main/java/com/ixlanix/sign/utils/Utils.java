/*
 * Builds JSON reports about the device and hands them to HttpServiceClient.setDeviceInfoAsync2,
 * plus small helpers for strings, random text, version codes, folder sizes and local timestamps.
 * Every report first adds the serial number and auth token from SharedPreferencesUtil, each only
 * when stored, then adds its own fields: a full device snapshot, a sync status, cache space, or
 * the last Wi-Fi reset time. Two static timestamps are filled by setAppStartDateTime and
 * setWiFiFirstResetDateTime and read later when reports are built, so those setters must run first
 * for the times to appear. All timestamps come from getDateTime in the device's local time.
 */
package com.ixlanix.sign.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.os.Build;
import android.webkit.WebView;

import com.ixlanix.sign.TvApplication;
import com.ixlanix.sign.httpservice.HttpServiceClient;

import java.io.File;
import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
    public static Integer DEX_VERSION = 50;

    /**
     * True only for null or ""; a string of spaces counts as non-empty.
     */
    public static boolean isNullOrEmpty(String value){
        return value == null || value.isEmpty();
    }

    /**
     * Draws ten characters independently from the alphabet string, so repeats are possible and
     * each call normally gives a different result.
     */
    public static String getRandomPartOfUrl(){
        Random r = new Random();
        String alphabet = "abcdefghijkmnopqrstxyz";
        String result = "";
        for (int i=0; i<10;i++){
            result += alphabet.charAt(r.nextInt(alphabet.length()));
        }
        return result;
    }

    public static void setActivityTitle(Activity activity){
        // With an installed versionCode of 12, the title reads "Version: 12-50", the second number
        // being DEX_VERSION.
        String title = String.format("Version: %d-%d", getInstalledApkVersionCode(), DEX_VERSION);
        activity.setTitle(title);
    }

    public static Integer getInstalledApkVersionCode() {
        Context context = TvApplication.APPLICATION_CONTEXT;
        // A lookup failure is logged and rethrown as an unchecked Resources.NotFoundException, so
        // callers get an exception, never null.
        try { //-- should always return a number
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionCode;
        } catch (Exception e){
            e.printStackTrace();

            throw new Resources.NotFoundException();
        }
    }

    /**
     * Recursively adds the byte lengths of regular files in the whole tree; directories themselves
     * contribute nothing.
     */
    public static long folderSize(File directory) {
        long length = 0;
        for (File file : directory.listFiles()) {
            if (file.isFile())
                length += file.length();
            else
                length += folderSize(file);
        }
        return length;
    }

    /**
     * A JSONException stops filling fields at that point, but the partly built object is still
     * returned.
     */
    public static JSONObject getDataToSendToServer(Context context){

        JSONObject deviceInfo = new JSONObject();
        try {

            //--Serial Number
            String serialNumber = SharedPreferencesUtil.getSerialNumber();
            if(serialNumber != null){
                deviceInfo.put( "SerialNumber", serialNumber);
            }

            //--Auth Token
            String authToken = SharedPreferencesUtil.getAuthToken();
            if(authToken != null){
                deviceInfo.put("AuthToken", authToken);
            }

            //--Current Time and TimeZone and Space
            String dateTime = getDateTime();
            deviceInfo.put("CurrentTime", dateTime);

            TimeZone tz = TimeZone.getDefault();
            deviceInfo.put("TimeZoneDisplayName", tz.getDisplayName());
            // getRawOffset is in milliseconds and ignores daylight saving; integer division gives
            // whole hours truncated toward zero, e.g. 19800000 ms (UTC+5:30) is sent as 5.
            deviceInfo.put("TimeZoneOffset", tz.getRawOffset()/1000/60/60); // Convert to hours

            File rootPath = context.getDir(CacheManager.CACHE_ROOT_DIR_NAME, Context.MODE_PRIVATE);
            // Reports only the caching share of free space: at 10 percent and 8000000000 free
            // bytes this gives 800000000. Multiplying before dividing avoids losing small
            // percentages to integer rounding.
            long usableSpace = CacheManager.STORAGE_PERCENT_USED_FOR_CACHING * rootPath.getUsableSpace()/100;
            deviceInfo.put("UsableSpace", usableSpace);
            deviceInfo.put("CacheSize", folderSize(rootPath));

            //--Application Version
            deviceInfo.put("InstalledAppVersion", Utils.getInstalledApkVersionCode());
            deviceInfo.put("DexAppVersion", Utils.DEX_VERSION);

            //--Device Information
            deviceInfo.put("OsVersion", Build.VERSION.RELEASE);
            deviceInfo.put("OsBuild", Build.DISPLAY);
            deviceInfo.put("SdkVersion", Build.VERSION.SDK_INT);
            deviceInfo.put("DeviceName", Build.DEVICE);
            deviceInfo.put("DeviceBrand", Build.BRAND);
            deviceInfo.put("Manufacturer", Build.MANUFACTURER);
            deviceInfo.put("DeviceModel", Build.MODEL);
            deviceInfo.put("Hardware", Build.HARDWARE);

            // A WebView must be created on the main thread; postDataSet1ToServer meets this by
            // building the whole report inside runOnUiThread.
            String userAgent = new WebView(context).getSettings().getUserAgentString();
            deviceInfo.put("UserAgent", userAgent);

            //--Wifi Info
            CurrentConnectionInfo currentConnectionInfo = WifiUtil.getCurrentConnectionInfo(context);
            deviceInfo.put("WiFiName", currentConnectionInfo.connectionName);
            deviceInfo.put("WiFiLevel", currentConnectionInfo.level);

            //-- App Start Date and Time
            deviceInfo.put("AppStart", APP_START_DATE_TIME);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return deviceInfo;
    }

    public static void postDataSet1ToServer(final Activity activity){
        // The full report, including the recursive cache folder scan, is built on the UI thread
        // here.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                HttpServiceClient.setDeviceInfoAsync2(getDataToSendToServer(activity), null);
            }
        });
    }

    public static void postSyncStatusToServer(String syncStatus) {
        JSONObject deviceInfo = new JSONObject();
        try {
            //--Serial Number
            String serialNumber = SharedPreferencesUtil.getSerialNumber();
            if(serialNumber != null){
                deviceInfo.put( "SerialNumber", serialNumber);
            }

            //--Auth Token
            String authToken = SharedPreferencesUtil.getAuthToken();
            if(authToken != null){
                deviceInfo.put("AuthToken", authToken);
            }

            //--Sync Status
            deviceInfo.put("SyncStatus", syncStatus);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Sent even if building the JSON failed part way, in which case some fields are missing.
        HttpServiceClient.setDeviceInfoAsync2(deviceInfo, null);
    }

    public static void postSpaceToServer(Context context){

        JSONObject deviceInfo = new JSONObject();
        try {

            //--Serial Number
            String serialNumber = SharedPreferencesUtil.getSerialNumber();
            if(serialNumber != null){
                deviceInfo.put( "SerialNumber", serialNumber);
            }

            //--Auth Token
            String authToken = SharedPreferencesUtil.getAuthToken();
            if(authToken != null){
                deviceInfo.put("AuthToken", authToken);
            }

            //--Space
            File rootPath = context.getDir(CacheManager.CACHE_ROOT_DIR_NAME, Context.MODE_PRIVATE);
            long usableSpace = CacheManager.STORAGE_PERCENT_USED_FOR_CACHING * rootPath.getUsableSpace()/100;
            deviceInfo.put("UsableSpace", usableSpace);
            deviceInfo.put("CacheSize", folderSize(rootPath));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Carries only identity and cache-space fields, a lighter version of the space part of
        // getDataToSendToServer.
        HttpServiceClient.setDeviceInfoAsync2(deviceInfo, null);
    }

    /**
     * Stays null until setAppStartDateTime runs; JSONObject.put with null removes the key, so
     * earlier full reports have no AppStart field.
     */
    private static String APP_START_DATE_TIME;
    public static void setAppStartDateTime() {
        APP_START_DATE_TIME = getDateTime();
    }

    /**
     * An empty string means no reset is waiting to be reported; setWiFiFirstResetDateTime fills it
     * and postFirstTimeWifiResetToServer empties it after posting.
     */
    private static String WIFI_FIRST_RESET_DATE_TIME = "";
    public static void postFirstTimeWifiResetToServer(){
        // Nothing is sent unless setWiFiFirstResetDateTime has recorded a time since the last post.
        if (WIFI_FIRST_RESET_DATE_TIME == null || WIFI_FIRST_RESET_DATE_TIME.equals("")) return;
        
        JSONObject deviceInfo = new JSONObject();
        try {

            //--Serial Number
            String serialNumber = SharedPreferencesUtil.getSerialNumber();
            if(serialNumber != null){
                deviceInfo.put( "SerialNumber", serialNumber);
            }

            //--Auth Token
            String authToken = SharedPreferencesUtil.getAuthToken();
            if(authToken != null){
                deviceInfo.put("AuthToken", authToken);
            }

            //--Wifi First Time
            deviceInfo.put("LastTimeWifiReset", WIFI_FIRST_RESET_DATE_TIME);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpServiceClient.setDeviceInfoAsync2(deviceInfo, null);
        // Cleared right after the data is handed to HttpServiceClient, whatever the outcome, so a
        // later call sends nothing until a new reset time is recorded.
        WIFI_FIRST_RESET_DATE_TIME = ""; //--reset the value
    }

    /**
     * Each call overwrites the previous value, so only the most recent reset before the next post
     * is reported.
     */
    public static void setWiFiFirstResetDateTime() {
        WIFI_FIRST_RESET_DATE_TIME = getDateTime();
    }

    /**
     * Formats local time as MM/dd/yyyy HH:mm:ss with two-digit fields: month 3 and day 5 give
     * "03/05", and hour 9, minute 7, second 3 give "09:07:03".
     */
    public static String getDateTime(){
        Calendar c = Calendar.getInstance();
        Integer date = c.get(Calendar.DATE);
        Integer month = c.get(Calendar.MONTH) + 1; //add one since, the function returns 1 less than actual month. ie (1=Feb, 11=Dec)
        Integer year = c.get(Calendar.YEAR);
        Integer hour = c.get(Calendar.HOUR_OF_DAY);
        Integer minute = c.get(Calendar.MINUTE);
        Integer second = c.get(Calendar.SECOND);

        String dateTime = String.format("%s/%s/%d %s:%s:%s",
                month < 10 ? "0" + month.toString() : month.toString(),
                date < 10 ? "0" + date.toString() : date.toString(),
                year,
                hour < 10 ? "0" + hour.toString() : hour.toString(),
                minute < 10 ? "0" + minute.toString() : minute.toString(),
                second < 10 ? "0" + second.toString() : second.toString());

        return dateTime;
    }
}
