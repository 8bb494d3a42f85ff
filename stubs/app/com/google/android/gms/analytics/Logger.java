// Stand-in for Google Analytics' Logger (play-services-analytics, left out because it conflicts
// with firebase). It only keeps the log level EJApp sets; the stand-ins log nothing.
package com.google.android.gms.analytics;

public class Logger {
    private int logLevel;

    Logger() {
    }

    public void setLogLevel(int level) {
        logLevel = level;
    }
}
