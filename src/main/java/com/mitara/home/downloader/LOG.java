/*
 * Sends error lines to android.util.Log with the simple name of the class given to getInstance,
 * used either as the tag or as a message prefix.
 */
package com.mitara.home.downloader;

import android.util.Log;

public class LOG {
    public static final boolean ENABLE_DEBUG = BuildConfig.DEBUG;

    private final String name;

    private LOG(String name) {
        this.name = name;
    }

    public static LOG getInstance(Class<?> clz) {
        return new LOG(clz.getSimpleName());
    }

    /**
     * Keeps the caller's tag and puts the class name in front of the message instead.
     */
    public void error(String tag, String msg) {
        Log.e(tag, name + ": " + msg);
    }

    public void error(String msg) {
        Log.e(name, msg);
    }
}
