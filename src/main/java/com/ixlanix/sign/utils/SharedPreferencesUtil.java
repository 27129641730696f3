/*
 * Stores device settings in one private SharedPreferences file, reached through the application
 * context held in TvApplication.APPLICATION_CONTEXT, which must be set before any call. Each
 * setting has a getter and setter on its own key. Strings and an int are stored directly, while
 * the saved Wi-Fi networks and the file cache map are written as JSON with Gson and parsed back on
 * read. Every setter writes with commit, which returns only after the write has finished. Getters
 * signal "nothing stored" differently: null for serial number, token, URL and networks, an empty
 * string for the playlist, zero for the update version and an empty map for the cache.
 */
package com.ixlanix.sign.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixlanix.sign.TvApplication;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;

public class SharedPreferencesUtil {

    /**
     * Name of the preferences file every accessor below opens; changing it leaves values saved
     * under the old name unread.
     */
    public static String SHARED_PREF_ID = "com.ixlanix.sign";

     //-- Serial Number
    public static String getSerialNumber(){
        Context context = TvApplication.APPLICATION_CONTEXT;
        SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREF_ID, Context.MODE_PRIVATE);
        // Gives null when no serial number was stored or after setSerialNumber(null) removed it.
        String value = sharedPref.getString("SerialNumber", null);

        return value;
    }
    public static void setSerialNumber(String value) {

        Context context = TvApplication.APPLICATION_CONTEXT;
        SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREF_ID, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        // A null value deletes the key instead of storing it, so the getter falls back to its null
        // default.
        if(value == null){
            editor.remove("SerialNumber");
        }
        else {
            editor.putString("SerialNumber", value);
        }

        editor.commit();
    }

    //--Auth Token
    public static String getAuthToken(){
        Context context = TvApplication.APPLICATION_CONTEXT;
        SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREF_ID, Context.MODE_PRIVATE);
        String value = sharedPref.getString("AuthToken", null);

        return value;
    }
    public static void setAuthToken(String value) {

        Context context = TvApplication.APPLICATION_CONTEXT;
        SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREF_ID, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        if(value == null){
            editor.remove("AuthToken");
        }
        else {
            editor.putString("AuthToken", value);
        }

        editor.commit();
    }

    /**
     * Gson maps each stored array element onto this shape, e.g.
     * [{"name":"net","passwords":["a","b"]}] becomes one entry with two passwords.
     */
    public static class SavedWifiNetwork{
        public String name;
        public String[] passwords;
    }
    public static SavedWifiNetwork[] getSavedWifiNetworks(){

        Context context = TvApplication.APPLICATION_CONTEXT;
        SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREF_ID, Context.MODE_PRIVATE);
        String json = sharedPref.getString("SavedWifiNetworks", null);
        SavedWifiNetwork[] savedWifiNetworks = null;
        // Null comes back only when nothing was ever saved; after any call to setSavedWifiNetworks
        // the stored text is at least "[]", so an empty array is returned instead.
        if (json != null) {
            savedWifiNetworks = new Gson().fromJson(json, SavedWifiNetwork[].class);
        }

        return savedWifiNetworks;
    }
    public static void setSavedWifiNetworks(SavedWifiNetwork[] value){

        //Replace null value for empty array so the serialized json won't be 'null'

        if (value == null){
            value = new SavedWifiNetwork[0];
        }

        Context context = TvApplication.APPLICATION_CONTEXT;
        SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREF_ID, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        // The whole array is rewritten each time, replacing the previous list rather than merging
        // with it.
        String jsonString = new Gson().toJson(value);
        editor.putString("SavedWifiNetworks", jsonString);

        editor.commit();
    }

    //-- html url
    public static void setHtmlZipFileUrl(String htmlZipFileUrl) {
        Context context = TvApplication.APPLICATION_CONTEXT;
        SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREF_ID, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putString("HtmlZipFileUrl", htmlZipFileUrl);

        editor.commit();
    }
    public static String getHtmlZipFileUrl() {
        Context context = TvApplication.APPLICATION_CONTEXT;
        SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREF_ID, Context.MODE_PRIVATE);
        // Null when no URL has been stored.
        String value = sharedPref.getString("HtmlZipFileUrl", null);
        return value;
    }


    //--File Caching Info
    public static void setFileCacheInfoDictionary(HashMap<String, CacheManager.FileCacheInfo> fileCacheInfoDictionary){
        Context context = TvApplication.APPLICATION_CONTEXT;
        SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREF_ID, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        // The entire map is serialized and replaces the previous entry, so callers must pass the
        // complete map, not only changed items.
        String jsonString = new Gson().toJson(fileCacheInfoDictionary);
        editor.putString("FileCache", jsonString);

        // Commit the edits!
        editor.commit();
    }
    public static HashMap<String, CacheManager.FileCacheInfo> getFileCacheInfoDictionary(){

        Context context = TvApplication.APPLICATION_CONTEXT;
        SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREF_ID, Context.MODE_PRIVATE);
        String json = sharedPref.getString("FileCache", null);
        // Starting from an empty map means callers get an empty map both when the key is missing
        // and when parsing fails.
        HashMap<String, CacheManager.FileCacheInfo> fileCacheInfoDictionary = new HashMap<>();
        try {
            if (json != null) {
                // The anonymous TypeToken subclass keeps the generic key and value types at
                // runtime, which Gson needs to build FileCacheInfo values instead of plain maps.
                Type type = new TypeToken<HashMap<String, CacheManager.FileCacheInfo>>() {
                }.getType();
                fileCacheInfoDictionary = new Gson().fromJson(json, type);
            }
        } catch (Exception e){
            // The assignment above only happens after parsing succeeds, so a corrupt stored string
            // is logged and treated like an empty cache.
            e.printStackTrace();
        }

        return fileCacheInfoDictionary;
    }

    //Playlist
    public static void savePlaylist(String value) {
        // Null is stored as "", matching getPlaylist's default, so readers never see null.
        if (value == null) value = "";

        Context context = TvApplication.APPLICATION_CONTEXT;
        SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREF_ID, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putString("Playlist", value);

        // Commit the edits!
        editor.commit();
    }
    public static String getPlaylist() {
        Context context = TvApplication.APPLICATION_CONTEXT;
        SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREF_ID, Context.MODE_PRIVATE);
        String value = sharedPref.getString("Playlist","");
        return value;
    }

    //Update Apk Version
    public static void saveUpdateApkVersion(Integer value) {
        Context context = TvApplication.APPLICATION_CONTEXT;
        SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREF_ID, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putInt("UpdateApkVersion", value);

        // Commit the edits!
        editor.commit();
    }
    public static Integer getUpdateApkVersion() {
        Context context = TvApplication.APPLICATION_CONTEXT;
        SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREF_ID, Context.MODE_PRIVATE);
        // Zero is returned when no update version has been saved.
        Integer value = sharedPref.getInt("UpdateApkVersion", 0);
        return value;
    }
}
