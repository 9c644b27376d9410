/*
 * Stand-in for Google Analytics (an analytics service; its one served version needs AndroidX,
 * which this app does not use). It sends nothing: each Tracker keeps the hits it is sent.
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

    /** The configuration resource is not read: there is no service to configure. */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
