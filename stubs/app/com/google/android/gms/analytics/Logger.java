// Stand-in for Google Analytics' Logger (play-services-analytics, left out because it conflicts
// with firebase). The stand-ins log nothing, so the level is not kept.
package com.google.android.gms.analytics;

public class Logger {

    Logger() {
    }

    public void setLogLevel(int level) {
    }
}
