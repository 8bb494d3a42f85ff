// Stand-in for Google Analytics' GoogleAnalytics (com.google.android.gms:play-services-analytics,
// left out because it conflicts with firebase). One instance per process; it hands out Trackers
// that keep nothing and send nothing anywhere.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private final Logger logger = new Logger();

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null)
            instance = new GoogleAnalytics();
        return instance;
    }

    public Logger getLogger() {
        return logger;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker();
    }

    /**
     * Takes the id of a tracker configuration XML resource; the stand-in does not read it.
     */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }

    /**
     * Nothing is queued for dispatch, so there is nothing to send.
     */
    public void dispatchLocalHits() {
    }
}
