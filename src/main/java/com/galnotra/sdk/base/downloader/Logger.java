package com.galnotra.sdk.base.downloader;

import android.util.Log;

/**
 * The downloader's log: d for progress, re for errors.
 */
final class Logger {
    private Logger() {}

    static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    static void re(String tag, String msg) {
        Log.e(tag, msg);
    }
}
