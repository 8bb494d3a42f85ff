package com.midador.yappy.utilities;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.midador.endlessjabber.EJApp;
import com.midador.endlessjabber.PreferenceStorage;
import com.midador.endlessjabber.R;
import com.midador.endlessjabber.library.YappyLogger;
import com.midador.yappy.activities.Fragment_Conversation;
import com.midador.yappy.activities.IntroActivity;
import com.midador.yappy.activities.MessengerActivity;
import com.midador.yappy.adapters.AccountAdapter;
import com.midador.yappy.adapters.ConversationAdapter;
import com.midador.yappy.dto.Conversation;
import com.midador.yappy.dto.Message;
import com.midador.yappy.services.NotificationService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

/**
 * Keeps one notification per conversation. The notification ID is the conversation row ID cast to
 * int, and each posted notification is tracked in activeNotification.
 */
public class NotificationManager {
    public static final int NOTIFICATION_ID = 1;

    private static String TAG = "NotificationManager";

    /**
     * Created when the class loads, so EJApp's context must already exist on first use.
     */
    private static android.support.v4.app.NotificationManagerCompat mNotifyMgr = NotificationManagerCompat.from(EJApp.getAppContext());

    /**
     * Static and shared by all callers. It is changed only by the methods of this class.
     */
    private static ArrayList<NotificationTracker> activeNotification = new ArrayList<NotificationTracker>();

    public static void CreateNotificationChannel() {
        // Notification channels exist only from API 26 on. Earlier releases need none.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;

        YappyLogger.i(TAG, "Creating notification channel for Oreo and above");

        android.app.NotificationManager mNotifyMgr = (android.app.NotificationManager) EJApp.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);

        // The id of the channel.
        String id = "Yappy_Channel";

        // The user-visible name of the channel.
        CharSequence name = "Yappy Notifications";

        // The user-visible description of the channel.
        String description = "Yappy Notifications";
        int importance = android.app.NotificationManager.IMPORTANCE_DEFAULT;
        // The ID must match the "Yappy_Channel" passed to every builder. On API 26 and above, a
        // notification with an unknown channel is not shown.
        android.app.NotificationChannel channel = new android.app.NotificationChannel(id, name, importance);

        // Configure the notification channel.
        channel.setDescription(description);

        mNotifyMgr.createNotificationChannel(channel);
    }

    /**
     * Posts or refreshes notifications for conversations that need them, then cancels tracked ones
     * whose conversation is gone or fully read. If notifications are disabled it returns at once,
     * and existing notifications are left up.
     */
    public static void NotifyIfneeded() {
        if (!PreferenceStorage.GetMessengerDisplayNotifications(EJApp.getAppContext()))
            return;

        int i, lineCount;

        //Run through all conversations
        i = 0;

        while (i < ConversationAdapter.getInstance().GetConversations().size()) {
            // A conversation needs a notification when it is not open in the foreground and has
            // unread messages. In Yappy-only mode, those unread messages must also include some
            // that are not SMS.
            Conversation conv = ConversationAdapter.getInstance().GetConversations().get(i);

            //Do I need a notification
            if ((ConversationAdapter.getInstance().GetSelectedConversation() != conv ||
                    !Fragment_Conversation.IsVisible ||
                    Fragment_Conversation.IsBackground)
                    && conv.getNumberUnread() > 0 &&
                    (!PreferenceStorage.GetMessengerYappyNotificationOnly(EJApp.getAppContext()) || conv.getNumberUnread() - conv.getNumberUnreadSMS() != 0)) {
                //Check here to see if we already show this notification
                NotificationTracker notificationTracker = GetNotification((int) conv.getUniqueRowID());

                //If we don't or we do but need to update this notification
                if (notificationTracker == null ||
                        conv.getLastMessageTime() != notificationTracker.LastMessageShown && conv.getLastMessageTime() != notificationTracker.ConversationLastMessageTime) {
                    // && binds tighter than ||. An existing notification is rebuilt only when the
                    // last message time differs from both recorded times.
                    NotificationCompat.Builder mBuilder =
                            new NotificationCompat.Builder(EJApp.getAppContext());

                    // Must equal the channel ID created in CreateNotificationChannel.
                    mBuilder.setChannelId("Yappy_Channel");

                    NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

                    //Get all conversation messages
                    ServerCommunicator serverCommunicator = new ServerCommunicator(EJApp.getAppContext());

                    // A null or empty result posts nothing and leaves tracking unchanged, so the
                    // next call tries again.
                    Message[] arrMessages = serverCommunicator.GetMessages(-1, -1, AccountAdapter.getInstance().GetSelectedAccount().getUniqueIdentifier(), conv.getUniqueIdentifier(), true);

                    if (arrMessages != null && arrMessages.length > 0) {
                        ArrayList<Message> messageArrayList = new ArrayList<Message>(Arrays.asList(arrMessages));

                        Collections.sort(messageArrayList, new Comparator<Message>() {
                            @Override
                            public int compare(Message lhs, Message rhs) {
                                // Sorts oldest first, so the last element is the newest message
                                // used for tracking below.
                                return Long.compare(lhs.getTime(), rhs.getTime());
                            }
                        });

                        StringBuilder sbMessages = new StringBuilder();

                        // Counts the lines added. Zero means no notification is posted.
                        lineCount = 0;

                        //Add the messages to our current conversation
                        for (int j = 0; j < messageArrayList.size(); j++) {
                            Message message = messageArrayList.get(j);

                            if (!message.getFromMe()) {
                                //if we have the Only Yappy options
                                if (PreferenceStorage.GetMessengerYappyNotificationOnly(EJApp.getAppContext())) {
                                    if (message.getYapMessage()) {
                                        if (conv.getParticipants().length > 1) {
                                            // Group conversations prefix each line with the
                                            // sender's name. getContactNum indexes the
                                            // participants array.
                                            inboxStyle.addLine(conv.getParticipants()[message.getContactNum()].getName() + ": " + message.getText() + "\n");
                                            sbMessages.append(conv.getParticipants()[message.getContactNum()].getName() + ": " + message.getText() + "\n");
                                        } else {
                                            inboxStyle.addLine(message.getText() + "\n");
                                            sbMessages.append(message.getText() + "\n");
                                        }
                                        lineCount++;

                                        YappyLogger.d("NotificationManager", "Creating notification - Yappy Message: " + conv.getFormattedNumbers());
                                    }
                                } else {
                                    if (conv.getParticipants().length > 1) {
                                        inboxStyle.addLine(conv.getParticipants()[message.getContactNum()].getName() + ": " + message.getText() + "\n");
                                        sbMessages.append(conv.getParticipants()[message.getContactNum()].getName() + ": " + message.getText() + "\n");
                                    } else {
                                        inboxStyle.addLine(message.getText() + "\n");
                                        sbMessages.append(message.getText() + "\n");
                                    }
                                    lineCount++;

                                    YappyLogger.d("NotificationManager", "Creating notification - " + (message.getYapMessage() ? "Yappy" : "SMS") + " Message: " + conv.getFormattedNumbers());
                                }
                            }
                        }

                        //Are we actually going to notify
                        if (lineCount != 0) {
                            // A one-to-one conversation shows the contact's name. A group shows a
                            // generic title.
                            if (conv.getParticipants().length == 1) {
                                inboxStyle.setBigContentTitle(conv.getParticipants()[0].getName());
                                mBuilder.setContentTitle(conv.getParticipants()[0].getName());
                            } else {
                                inboxStyle.setBigContentTitle("New Messages");
                                mBuilder.setContentTitle("New Messages");
                            }

                            Intent intent = new Intent(EJApp.getAppContext(), MessengerActivity.class);
                            intent.putExtra("SelectedDevice", AccountAdapter.getInstance().GetSelectedAccount().getUniqueIdentifier());
                            intent.putExtra("SelectedConversation", conv.getUniqueIdentifier());
                            intent.putExtra("NotificationID", conv.getUniqueRowID());
                            intent.putExtra("ConversationID", conv.getUniqueRowID());
                            // The activity is reused rather than stacked. Request code 10000 plus
                            // the row ID gives each conversation its own PendingIntent, so
                            // FLAG_UPDATE_CURRENT does not overwrite another conversation's
                            // extras.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                            //Open the matching app and to that selected conversation
                            PendingIntent resultPendingIntent = PendingIntent.getActivity(EJApp.getAppContext(), 10000 + (int) conv.getUniqueRowID(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

                            mBuilder.setSmallIcon(R.drawable.ic_notification);
                            // The large icon comes from the participant of the oldest fetched
                            // message.
                            mBuilder.setLargeIcon(ArtifactCache.GetInstance().GetAvatar(conv.getParticipants()[messageArrayList.get(0).getContactNum()].getAvatar(), "", "24"));
                            mBuilder.setContentIntent(resultPendingIntent);
                            mBuilder.setAutoCancel(true);
                            mBuilder.setLights(Color.GREEN, 2000, 2000);
                            mBuilder.setPriority(Notification.PRIORITY_DEFAULT);

                            //Build Layout
                            mBuilder.setStyle(inboxStyle);
                            mBuilder.setContentText(sbMessages.toString());

                            //Add Reply Action
                            mBuilder.addAction(R.drawable.ic_reply, "Reply", resultPendingIntent);
                            // Reply reuses the tap intent. Read goes to NotificationService with
                            // the row ID.
                            Intent markAsReadIntent = new Intent(EJApp.getAppContext(), NotificationService.class);

                            markAsReadIntent.putExtra("ConversationID", conv.getUniqueRowID());

                            // The 50000 offset keeps each conversation's mark-read PendingIntent
                            // separate.
                            PendingIntent markReadPendingIntent = PendingIntent.getService(EJApp.getAppContext(), 50000 + (int) conv.getUniqueRowID(), markAsReadIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                            mBuilder.addAction(R.drawable.ic_cab_done_holo_dark, "Read", markReadPendingIntent);

                            // On API 26 and above, sound and vibration follow the channel's
                            // settings, so these calls only matter on older releases.
                            if (PreferenceStorage.GetMessengerPlayNotificationSound(EJApp.getAppContext()))
                                mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

                            if (PreferenceStorage.GetMessengerNotificationVibrate(EJApp.getAppContext()))
                                mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);

                            //Send Notification
                            mNotifyMgr.notify((int) conv.getUniqueRowID(), mBuilder.build());

                            //Add to our tracking
                            if (notificationTracker != null) {
                                // The check above skips rebuilding while the conversation's last
                                // message time still equals either of these recorded values.
                                notificationTracker.LastMessageShown = messageArrayList.get(messageArrayList.size() - 1).getTime();
                                notificationTracker.ConversationLastMessageTime = conv.getLastMessageTime();
                            } else {
                                //Add to our tracking
                                NotificationTracker notificationTrack = new NotificationTracker(messageArrayList.get(messageArrayList.size() - 1).getTime(), (int) conv.getUniqueRowID(), conv.getLastMessageTime());
                                activeNotification.add(notificationTrack);
                            }
                        }
                    }
                }
            }

            //Next Conversation
            i++;
        }

        //Clean up Left Over Message Notifications
        ArrayList<NotificationTracker> arrNotifToCancel = new ArrayList<NotificationTracker>();

        // Targets are collected first and removed afterwards, so the list is not changed while it
        // is being indexed.
        for (i = 0; i < activeNotification.size(); i++) {
            NotificationTracker notificationTracker = activeNotification.get(i);

            // The tracker ID is the conversation row ID, so it doubles as the lookup key.
            Conversation conversation = ConversationAdapter.getInstance().GetConversationByID(notificationTracker.NotificationID);

            //If we don't have this conversation anymore or it has nothing unread, get rid of its notification
            if (conversation == null || conversation.getNumberUnread() == 0) {
                arrNotifToCancel.add(notificationTracker);
            }
        }

        //Cancel these notifications
        for (i = 0; i < arrNotifToCancel.size(); i++) {
            mNotifyMgr.cancel(arrNotifToCancel.get(i).NotificationID);

            activeNotification.remove(arrNotifToCancel.get(i));
        }
    }

    /**
     * Linear search. Returns the first match, or null when the ID is not tracked.
     */
    private static NotificationTracker GetNotification(int iID) {
        for (int i = 0; i < activeNotification.size(); i++) {
            if (activeNotification.get(i).NotificationID == iID)
                return activeNotification.get(i);
        }

        return null;
    }

    /**
     * An untracked ID does nothing. Only notifications posted through NotifyIfneeded are tracked.
     */
    public static void ClearNotification(int iID) {
        NotificationTracker notificationTracker = GetNotification(iID);

        //if we have this conversation
        if (notificationTracker != null) {
            activeNotification.remove(notificationTracker);
            mNotifyMgr.cancel(notificationTracker.NotificationID);
        }
    }

    public static void createUpdateNotification(Context context, String text) {
        android.app.NotificationManager notificationManager = (android.app.NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        Intent notificationIntent = new Intent(Intent.ACTION_VIEW);
        notificationIntent.setData(Uri.parse("market://details?id=com.midador.endlessjabber"));
        // Fixed ID NOTIFICATION_ID, so each call replaces the previous notice from this method or
        // from createAndroidNotification.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

        android.support.v4.app.NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)

                .setSmallIcon(R.drawable.ic_notification).setContentTitle("Yappy")
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setContentText(text);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setChannelId("Yappy_Channel");
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
    }

    public static void createAndroidNotification(Context context, String text) {
        android.app.NotificationManager notificationManager = (android.app.NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);


        // Request code 0 with flags 0 means an equal PendingIntent that already exists is reused.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context,
                IntroActivity.class), 0);

        android.support.v4.app.NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_notification).setContentTitle("Yappy")
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setContentText(text);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setChannelId("Yappy_Channel");
        notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
    }

    /**
     * Cancels and forgets every tracked conversation notification.
     */
    public static void ClearNotification() {
        // Iterate over a copy since entries are removed from the list
        for (NotificationTracker notification : new ArrayList<NotificationTracker>(activeNotification)) {

            if (notification != null) {
                activeNotification.remove(notification);
                mNotifyMgr.cancel(notification.NotificationID);
            }
        }
    }
}
