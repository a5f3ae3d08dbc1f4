/*
 * Stand-in for the Google Analytics v2 Tracker (an analytics service, not rebuilt here): it only
 * logs the timings it is sent.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {
    /**
     * Only logs; the real Tracker sends a timing hit.
     */
    public void sendTiming(String category, long intervalInMilliseconds, String name, String label) {
        Log.d("Tracker", "timing " + category + "/" + name + ": " + intervalInMilliseconds + " ms");
    }
}
