// Stand-in for Google Analytics' Tracker (play-services-analytics, left out because it conflicts
// with firebase). It keeps the current screen name and the hits sent in memory and sends nothing.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    private String screenName;
    private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

    Tracker() {
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /**
     * Records the hit together with the screen name current at the time ("&cd", as the real
     * tracker adds it).
     */
    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(params);
        if (screenName != null)
            hit.put("&cd", screenName);
        hits.add(hit);
    }
}
