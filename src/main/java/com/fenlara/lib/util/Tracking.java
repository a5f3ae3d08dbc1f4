/*
 * Logs the database build time and sends it to Google Analytics through EasyTracker, as timing
 * category "database" with name "generation".
 */
package com.fenlara.lib.util;

import android.content.Context;

import com.google.analytics.tracking.android.EasyTracker;

/**
 * Reports the app's own timings to analytics.
 */
public class Tracking {
    private static final String TAG = "Tracking";

    public static void timingDbGen(long millis, Context context) {
        Log.d(TAG, "DB generated in " + millis + " ms");
        // The context is set right before getTracker, so the tracker can be used even on the first
        // call.
        EasyTracker.getInstance().setContext(context);
        EasyTracker.getTracker().sendTiming("database", millis, "generation", null);
    }
}
