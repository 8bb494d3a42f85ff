package com.midador.yappy.utilities;

/**
 * Kept for each posted conversation notification. NotifyIfneeded uses it to skip unchanged
 * conversations.
 */
public class NotificationTracker {
    //The message time we last notified for
    public long LastMessageShown;
    //The id of the notification
    public int NotificationID;
    //The conversation's last message time when we notified
    public long ConversationLastMessageTime;

    /**
     * The argument order is message time, ID, conversation time, which differs from the field
     * order.
     */
    public NotificationTracker(long iLastMessageShown, int iNotificationID, long iTime) {
        NotificationID = iNotificationID;
        LastMessageShown = iLastMessageShown;
        ConversationLastMessageTime = iTime;
    }
}
