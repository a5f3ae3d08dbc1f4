/*
 * Forwards to android.util.Log with the same tag and message; the one-argument forms use this
 * class's own TAG.
 */
package com.fenlara.lib.util;

/**
 * Thin wrapper over android.util.Log; the one-argument forms log under the app's default tag.
 */
public class Log {
    private static final String TAG = "Fenlara";

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        android.util.Log.w(tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }

    /**
     * Messages without a tag go under TAG.
     */
    public static void w(String msg) {
        w(TAG, msg);
    }

    public static void e(String msg) {
        e(TAG, msg);
    }
}
