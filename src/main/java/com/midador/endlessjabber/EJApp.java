/*
 * Application subclass that, on start, stores the application context in a static field and
 * initializes preferences, logging, the notification channel and the messenger before any activity
 * or service is created. It also builds Google Analytics trackers on first request and caches one
 * per TrackerName. It holds static foreground-context and visibility values that other code sets
 * and reads.
 */
package com.midador.endlessjabber;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.midador.endlessjabber.library.SharedLibraryPreferences;
import com.midador.endlessjabber.library.YappyCustomLogger;
import com.midador.endlessjabber.library.YappyLogger;
import com.midador.yappy.messenger.MessengerFacade;
import com.midador.yappy.utilities.NotificationManager;

import java.util.HashMap;

public class EJApp extends Application {

    public static int GENERAL_TRACKER = 0;
    private static Context context;
    private static Context foregroundContext;
    private static boolean IsVisible;
    private static final String PROPERTY_ID = "UA-00000000-0";
    HashMap<TrackerName, Tracker> mTrackers =
            new HashMap<EJApp.TrackerName, Tracker>();

    @Override
    public void onCreate() {
        super.onCreate();
        // Saved before the initializers run, so any of them that calls getAppContext gets a value.
        context = getApplicationContext();
        SharedLibraryPreferences.initialize(this, new PreferenceStorage());
        YappyLogger.initialize(this, new YappyCustomLogger());
        NotificationManager.CreateNotificationChannel();
        MessengerFacade.Initialize();
    }

    public enum TrackerName {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER,
    }

    /**
     * Builds each tracker on first request and returns the cached one afterwards; synchronized
     * keeps two threads from creating the same tracker twice. APP_TRACKER is built from
     * PROPERTY_ID and GLOBAL_TRACKER from an XML config.
     */
    synchronized public Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {

            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);

            analytics.getLogger().setLogLevel(0);

            Tracker tracker = null;

            if (trackerId == TrackerName.APP_TRACKER) {
                tracker = analytics.newTracker(PROPERTY_ID);
            } else if (trackerId == TrackerName.GLOBAL_TRACKER) {
                tracker = analytics.newTracker(R.xml.global_tracker);
            }
            tracker.enableAdvertisingIdCollection(true);
            mTrackers.put(trackerId, tracker);
        }

        return mTrackers.get(trackerId);
    }

    public static Context getAppContext() {
        return EJApp.context;
    }

    /**
     * Falls back to the application context until a foreground context has been set, or after it
     * is set back to null.
     */
    public static Context getForegroundAppContext() {
        if (foregroundContext == null) {
            return getAppContext();
        }

        return foregroundContext;
    }

    public static void setForegroundAppContext(Context foregroundAppContext) {
        foregroundContext = foregroundAppContext;
    }

    public static boolean isIsVisible() {
        return IsVisible;
    }

    public static void setIsVisible(boolean isVisible) {
        IsVisible = isVisible;
    }
}
