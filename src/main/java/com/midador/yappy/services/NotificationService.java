package com.midador.yappy.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.midador.endlessjabber.PreferenceStorage;
import com.midador.endlessjabber.library.YappyLogger;
import com.midador.endlessjabber.synchronizers.Synchronizer;
import com.midador.yappy.adapters.ConversationAdapter;
import com.midador.yappy.dto.Conversation;
import com.midador.yappy.utilities.NotificationManager;

/**
 * Handles the action buttons of the app's notifications. Started through PendingIntent.getService
 * with one of the extras TurnOffYapMode, TurnOffYapNotification (the ongoing Yap mode notification)
 * or ConversationID (the "Read" action of a new-message notification). The work is short, so it
 * runs in onStartCommand and the service stops itself right after.
 */
public class NotificationService extends Service {
    private static final String TAG = "NotificationService";

    /**
     * Id of the ongoing Yap mode notification posted by JabberMode.
     */
    public static final int YAP_MODE_NOTIFICATION_ID = 60000;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (intent.getBooleanExtra("TurnOffYapMode", false)) {
                YappyLogger.i(TAG, "Turning off Yap mode from notification");
                PreferenceStorage.SaveJabberMode(this, false);
                // The run reaches JabberMode.DoWork, which disconnects and hides the notification.
                Synchronizer.ScheduleRun();
            }

            if (intent.getBooleanExtra("TurnOffYapNotification", false)) {
                YappyLogger.i(TAG, "Turning off Yap mode notification");
                PreferenceStorage.SaveJabberModePersistNotifications(this, false);
                ((android.app.NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(YAP_MODE_NOTIFICATION_ID);
            }

            if (intent.hasExtra("ConversationID")) {
                // Same as opening the conversation from the notification (MessengerActivity): the
                // notification id is the row id narrowed to int.
                long convoID = intent.getLongExtra("ConversationID", -1);
                YappyLogger.i(TAG, "Marking conversation " + convoID + " read from notification");

                NotificationManager.ClearNotification((int) convoID);
                // ClearNotification only cancels notifications tracked by this process.
                ((android.app.NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel((int) convoID);

                Conversation convo = ConversationAdapter.getInstance().GetConversationByID(convoID);
                if (convo != null && convo.getNumberUnread() > 0) {
                    ConversationAdapter.getInstance().SetRead(convo);
                }
            }
        }

        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
