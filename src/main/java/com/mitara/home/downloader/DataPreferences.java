/*
 * Reads, writes and removes string values in one private SharedPreferences file that the updater
 * shares. The key constants name the cached update info and the current download id, and every
 * value, including the id, is stored as a string.
 */
package com.mitara.home.downloader;

import android.content.Context;
import android.content.SharedPreferences;

public class DataPreferences {
    public final static String PREFS_NAME = "com.mitara.home.downloader_prefs";
    /**
     * Stored as a decimal string. Readers parse it with Long.parseLong and treat a parse failure
     * as no download.
     */
    public final static String DOWNLOAD_ID = "download_id";
    public final static String MD5 = "md5";
    public final static String DOWNLOAD_URI = "download_uri";
    public final static String VERSION_NAME = "version_name";
    public final static String VERSION_CODE = "version_code";
    
    public static String read(Context cxt, String key, String defValue) {
        SharedPreferences settings = cxt.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getString(key, defValue);
    }
    
    public static void save(Context cxt, String key, String value) {
        SharedPreferences settings = cxt.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // commit writes to disk before it returns, so a value saved here is already stored when
        // the next queued step reads it.
        settings.edit().putString(key, value).commit();
    }
    
    public static void remove(Context cxt, String key) {
        SharedPreferences settings = cxt.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        settings.edit().remove(key).commit();
    }
}
