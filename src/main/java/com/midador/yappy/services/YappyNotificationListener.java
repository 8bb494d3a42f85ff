package com.midador.yappy.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;
import android.provider.Telephony;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.midador.endlessjabber.PreferenceStorage;
import com.midador.endlessjabber.ServerCommunicator;
import com.midador.endlessjabber.dto.NotificationCancel;
import com.midador.endlessjabber.library.YappyLogger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Notification listener. While notification sync is on and the device is set up, it sends every
 * notification posted or removed on the phone to the server. The static methods act on the phone's
 * notifications for push commands, through the running instance; they do nothing while the user
 * has not granted notification access (no instance is connected).
 */
public class YappyNotificationListener extends NotificationListenerService {
    private static final String TAG = "YappyNotificationListener";

    private static YappyNotificationListener instance;

    /**
     * One thread, so posts and cancels reach the server in the order they happened.
     */
    private static ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        instance = this;
        YappyLogger.d(TAG, "Notification listener connected");
    }

    @Override
    public void onListenerDisconnected() {
        super.onListenerDisconnected();
        if (instance == this)
            instance = null;
    }

    @Override
    public void onDestroy() {
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        if (!ShouldSync(this))
            return;

        Notification notification = sbn.getNotification();
        final com.midador.endlessjabber.dto.Notification posted = new com.midador.endlessjabber.dto.Notification();
        posted.setKey(sbn.getKey());
        posted.setApp(sbn.getPackageName());
        posted.setTime(sbn.getPostTime());

        Bundle extras = notification.extras;
        if (extras != null) {
            CharSequence title = extras.getCharSequence(Notification.EXTRA_TITLE);
            CharSequence text = extras.getCharSequence(Notification.EXTRA_TEXT);
            posted.setTitle(title == null ? null : title.toString());
            posted.setText(text == null ? null : text.toString());
        }

        Notification.Action[] actions = notification.actions;
        String[] actionTitles = new String[actions == null ? 0 : actions.length];
        for (int i = 0; i < actionTitles.length; i++) {
            actionTitles[i] = actions[i].title == null ? null : actions[i].title.toString();
        }
        posted.setActions(actionTitles);

        final Context ctx = getApplicationContext();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                new ServerCommunicator(ctx).PostNotification(posted);
            }
        });
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        if (!ShouldSync(this))
            return;

        final NotificationCancel cancel = new NotificationCancel(sbn.getKey(), System.currentTimeMillis());

        final Context ctx = getApplicationContext();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                new ServerCommunicator(ctx).PostNotificationCancel(cancel);
            }
        });
    }

    /**
     * Notification sync is on and setup is complete (the same test IntroActivity uses).
     */
    private static boolean ShouldSync(Context ctx) {
        return PreferenceStorage.GetSyncNotifications(ctx)
                && PreferenceStorage.GetToken(ctx) != null
                && PreferenceStorage.GetGCMTokenSent(ctx)
                && (PreferenceStorage.GetPhoneVerified(ctx) || PreferenceStorage.GetIsTablet(ctx));
    }

    /**
     * Dismisses the notification with this key.
     */
    public static void ClearNotifications(String key) {
        YappyNotificationListener listener = instance;
        if (listener == null) {
            YappyLogger.i(TAG, "No notification access, cannot clear " + key);
            return;
        }

        listener.cancelNotification(key);
    }

    /**
     * Fires action number actionIndex (0-based, in the order PostNotification sent the titles) of
     * the notification with this key.
     */
    public static void ExecuteNotificationAction(String key, int actionIndex) {
        YappyNotificationListener listener = instance;
        if (listener == null) {
            YappyLogger.i(TAG, "No notification access, cannot execute " + key);
            return;
        }

        StatusBarNotification[] active = listener.getActiveNotifications();
        if (active == null)
            return;

        for (StatusBarNotification sbn : active) {
            if (key.equals(sbn.getKey())) {
                Notification.Action[] actions = sbn.getNotification().actions;
                if (actions != null && actionIndex >= 0 && actionIndex < actions.length) {
                    try {
                        actions[actionIndex].actionIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        YappyLogger.e(TAG, "Notification action no longer valid", e);
                    }
                } else {
                    YappyLogger.i(TAG, "Notification " + key + " has no action " + actionIndex);
                }
                return;
            }
        }
    }

    /**
     * Dismisses the default SMS app's notifications whose time is not later than upToTime (the
     * time of the last message read elsewhere). The notification's own time (when) is used: SMS
     * apps set it to the message time, while the post time comes a little after it.
     */
    public static void ClearSMSNotifications(long upToTime) {
        YappyNotificationListener listener = instance;
        if (listener == null) {
            YappyLogger.i(TAG, "No notification access, cannot clear SMS notifications");
            return;
        }

        String smsPackage = Telephony.Sms.getDefaultSmsPackage(listener);
        if (smsPackage == null)
            return;

        StatusBarNotification[] active = listener.getActiveNotifications();
        if (active == null)
            return;

        for (StatusBarNotification sbn : active) {
            if (smsPackage.equals(sbn.getPackageName()) && sbn.getNotification().when <= upToTime) {
                listener.cancelNotification(sbn.getKey());
            }
        }
    }
}
