/*
 * Three static wrappers, for the debug, warning and error levels. Each checks BuildConfig.DEBUG on
 * every call, so release builds never reach Log. Each passes the message through String.valueOf.
 */
package com.velravik.ipcpad.utils;

import android.util.Log;

import com.velravik.ipcpad.BuildConfig;

/**
 * Debug log over android.util.Log, written only in debug builds. A null message is logged as "null"
 * (android.util.Log throws on a null message).
 */
public class LogUtil {

    public static void d(String tag, String msg) {
        if (BuildConfig.DEBUG) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void w(String tag, String msg) {
        if (BuildConfig.DEBUG) {
            Log.w(tag, String.valueOf(msg));
        }
    }

    public static void e(String tag, String msg) {
        if (BuildConfig.DEBUG) {
            Log.e(tag, String.valueOf(msg));
        }
    }
}
