/*
 * Stand-in for Google Analytics (play-services-analytics), which no registry here serves with its
 * implementation. Only the members the app calls; trackers log their hits instead of sending them.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** configResId names the tracker's xml configuration; the stand-in does not read it. */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
