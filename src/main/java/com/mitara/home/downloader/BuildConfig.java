package com.mitara.home.downloader;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
