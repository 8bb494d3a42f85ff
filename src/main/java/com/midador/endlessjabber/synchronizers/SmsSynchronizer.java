/*
 * Copies the device's SMS and MMS messages to the server in batches, moving forward from the saved
 * last message date or, when running backwards, back from the saved first message date.
 * doInBackground sets the shared context, communicator and database helper fields, then runs
 * SynchronizeMessages, then SynchronizeReadStates on forward runs only, then RunIfNewCameIn.
 * SynchronizeMessages gathers message IDs and dates, sorts them, loads the full messages and hands
 * them to SendMessages through a MessagesQueue. SendMessages posts them and moves the saved first
 * and last dates, which act as the sync position for the next run.
 */
package com.midador.endlessjabber.synchronizers;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.text.format.Time;

import com.midador.endlessjabber.DatabaseHelper;
import com.midador.endlessjabber.MessagingDBHelper;
import com.midador.endlessjabber.PreferenceStorage;
import com.midador.endlessjabber.Preferences;
import com.midador.endlessjabber.ServerCommunicator;
import com.midador.endlessjabber.dto.DeviceMessage;
import com.midador.endlessjabber.dto.DeviceMessages;
import com.midador.endlessjabber.dto.ReadStatus;
import com.midador.endlessjabber.library.YappyLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

class SmsSynchronizer extends AsyncTask<Context, Void, Void> {
    private static final String TAG = "SmsSynchronizer";

    private Context ctx;
    /**
     * True reads messages older than the saved first date, skips read-status sync and
     * rescheduling, and treats a failed post as sent so the saved dates still move.
     */
    private boolean SyncBackwards;
    private DatabaseHelper helper;
    private ServerCommunicator communicator;

    public SmsSynchronizer(boolean syncBackwards)
    {
        SyncBackwards = syncBackwards;
    }

    protected Void doInBackground(Context... params) {
        YappyLogger.d(TAG, "Entered SmsSynchronizer, running " + (SyncBackwards ? " backwards" : "forward"));

        // This check runs before ctx and the other fields are set, so an unregistered run leaves
        // them null and touches nothing else.
        if (!Synchronizer.registered) {
            YappyLogger.d(TAG, "Exit sync, not yet registered");
            return null;
        }

        // SynchronizeMessages, SendMessages and SynchronizeReadStates all use these fields, so
        // they must be assigned before any of those run.
        ctx = params[0];
        communicator = new ServerCommunicator(ctx);
        helper = new DatabaseHelper(ctx);

        SynchronizeMessages();
        if (!SyncBackwards) {
            SynchronizeReadStates();
        }
        // This also runs when SynchronizeMessages returned early, for example on an empty result
        // or a stopped batch, and after the read-status sync.
        RunIfNewCameIn();
        YappyLogger.d(TAG, "Exit SmsSynchronizer " + (SyncBackwards ? " Backwards" : ""));
        return null;
    }

    private void SynchronizeMessages() {
        try {
            YappyLogger.d(TAG, "Starting message sync");
            ArrayList<MessageInfo> messages = new ArrayList<MessageInfo>();
            MessagesQueue messagesToSend = new MessagesQueue();

            long lastMessageSentDate;
            if (SyncBackwards) {
                lastMessageSentDate = PreferenceStorage.GetFirstMessageDate(ctx);
            } else {
                lastMessageSentDate = PreferenceStorage.GetLastMessageDate(ctx);
            }
            // -1 means no date has been saved yet, and the current time is used instead: a forward
            // run then finds only messages dated after now, while a backward run takes everything
            // before now.
            if (lastMessageSentDate == -1) {
                Time now = new Time();
                now.setToNow();
                lastMessageSentDate = now.toMillis(false);
            }

            // Backward runs take the newest of the older messages first, so in low memory mode the
            // batch is the one next to the saved first date.
            String sqlComparator = ">";
            // The ID order only sets which rows the low memory limit keeps; the collected list is
            // sorted by date below.
            String idOrder = "_id";
            if (SyncBackwards) {
                sqlComparator = "<";
                idOrder = "_id DESC";
            }


            //pro users - we care about any messages
            //free users - 2 weeks
            long oldestPossibleMessage = 0;
            if (!PreferenceStorage.GetIsPro(ctx)) {
                Time now = new Time();
                now.setToNow();
                // 86,400,000 ms is one day, so the limit is 1,209,600,000 ms before now; pro users
                // keep 0, which lets the "date > ?" bound admit every message.
                long twoWeeks = 86400000L * 14L;
                oldestPossibleMessage = now.toMillis(false) - twoWeeks;

                YappyLogger.d(TAG, "Not pro, so we are limiting old message sync to " + oldestPossibleMessage);
            }

            // Set when low memory mode left messages behind, so a backward run knows to go again.
            Boolean needsToLoop = false;
            Boolean lowMemory = PreferenceStorage.GetLowMemory(ctx);

            // The date bound is exclusive on both sides, so the message at the saved date itself
            // is not read again.
            Cursor AllTextMessages = ctx.getContentResolver().query(Preferences.SMS_STATUS_URI,
                    new String[]{
                            "date", "_id"
                    },
                    "date " + sqlComparator + " ? and date > ? and type in (1,2,5)",
                    new String[]{
                            String.valueOf(lastMessageSentDate), String.valueOf(oldestPossibleMessage)
                    }, idOrder);

            if (AllTextMessages != null) {
                if (AllTextMessages.moveToFirst()) {
                    do {
                        // The check runs before adding, so low memory mode collects at most 11
                        // SMS, and needsToLoop records that more were left.
                        if (lowMemory && messages.size() > 10) {
                            needsToLoop = true;
                            YappyLogger.d(TAG, "Low memory mode - queue filled");
                            break;
                        }

                        long date = AllTextMessages.getLong(AllTextMessages.getColumnIndex("date"));
                        messages.add(new MessageInfo(AllTextMessages.getString(AllTextMessages.getColumnIndex("_id")), false, date));
                    } while (AllTextMessages.moveToNext());
                }
                AllTextMessages.close();
            }

            // Remembers how many SMS were added, so the MMS limit below counts only the MMS.
            int smsCount = messages.size();

            // The bounds are divided by 1000 to match MMS dates in seconds; integer division drops
            // the remainder, e.g. 90,500 ms becomes 90 s.
            Cursor AllMMSMessages = ctx.getContentResolver().query(Preferences.MMS_STATUS_URI,
                    new String[]{
                            "date", "_id"
                    },
                    "date " + sqlComparator + " ? and date > ? and msg_box in (1,2)",
                    new String[]{
                            String.valueOf(lastMessageSentDate / 1000), String.valueOf(oldestPossibleMessage / 1000)
                    }, idOrder);

            if (AllMMSMessages != null) {
                if (AllMMSMessages.moveToFirst()) {
                    do {
                        // Low memory mode collects at most 11 MMS as well; the merged list is cut
                        // to 11 by date below.
                        if (lowMemory && messages.size() - smsCount > 10) {
                            needsToLoop = true;
                            YappyLogger.d(TAG, "Low memory mode - queue filled");
                            break;
                        }

                        //MMS dates are stored in seconds, not milliseconds
                        long date = AllMMSMessages.getLong(AllMMSMessages.getColumnIndex("date")) * 1000l;
                        messages.add(new MessageInfo(AllMMSMessages.getString(AllMMSMessages.getColumnIndex("_id")), true, date));
                    } while (AllMMSMessages.moveToNext());
                }
                AllMMSMessages.close();
            }

            // An empty backward run marks old-message sync as complete; an empty forward run just
            // returns.
            if (messages.size() == 0) {
                if (SyncBackwards) {
                    PreferenceStorage.SaveSyncOldComplete(ctx, true);
                    YappyLogger.d(TAG, "No older messages to sync");
                }
                return;
            }

            // Backward runs sort newest first and forward runs oldest first, so in both cases the
            // messages closest to the saved date come first.
            if (SyncBackwards) {
                Collections.sort(messages, new Comparator<MessageInfo>() {
                    public int compare(MessageInfo one, MessageInfo two) {
                        if (one.Date < two.Date) {
                            return 1;
                        } else if (one.Date == two.Date) {
                            return 0;
                        } else {
                            return -1;
                        }
                    }
                });
            } else {
                Collections.sort(messages, new Comparator<MessageInfo>() {
                    public int compare(MessageInfo one, MessageInfo two) {
                        if (one.Date > two.Date) {
                            return 1;
                        } else if (one.Date == two.Date) {
                            return 0;
                        } else {
                            return -1;
                        }
                    }
                });
            }

            // Low memory mode sends the first 11 in that order, so the saved date never moves past
            // a message that was left for the next run.
            if (lowMemory && messages.size() > 11) {
                // Clearing the sublist view removes those entries from the list itself.
                messages.subList(11, messages.size()).clear();
                needsToLoop = true;
            }

            // A message that cannot be loaded is skipped and not counted in the queue.
            DeviceMessage message;
            for (MessageInfo info : messages) {
                message = null;
                if (!info.isMMS) {
                    message = MessagingDBHelper.getSmsMessage(info.ID, ctx);
                } else {
                    message = MessagingDBHelper.getMmsMessage(info.ID, ctx);
                }

                if (message != null) {
                    messagesToSend.Add(message);
                }

                // Each return below drops the queued batch unsent; the saved dates stay where the
                // last successful send put them, so the next run starts from there.
                if (messagesToSend.NeedsFlush()) {
                    if (!SyncBackwards && Synchronizer.GetExecutorQueue() > 0) {
                        YappyLogger.e(TAG, "Restarting message sync, repository changed");
                        return;
                    }
                    if (!Synchronizer.registered) {
                        YappyLogger.e(TAG, "Stopping message sync, user unlinked phone");
                        return;
                    }
                    if (SyncBackwards && !PreferenceStorage.GetSyncOld(ctx)) {
                        YappyLogger.e(TAG, "Stopping old message sync, user turned off old message sync");
                        return;
                    }
                    // With WiFi-only old sync turned on, a backward run stops as soon as the WiFi
                    // network is not connected.
                    if (SyncBackwards && PreferenceStorage.GetSyncOldWifiOnly(ctx)
                            && !((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE))
                            .getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()) {
                        YappyLogger.e(TAG, "Stopping old message sync, WiFi is off");
                        return;
                    }
                    if (!SendMessages(messagesToSend)) {
                        return;
                    }
                }
            }

            // Sends whatever is left after the loop; an empty queue sends nothing.
            SendMessages(messagesToSend);

            // In low memory mode each backward call sends at most 11 messages and then recurses,
            // reading from the first date the last send saved.
            if (lowMemory && needsToLoop && SyncBackwards) {
                SynchronizeMessages();
            }
            else {
                // Only acts on forward runs, since RunIfNewCameIn checks the direction.
                RunIfNewCameIn();
            }

        } catch (Exception e) {
            YappyLogger.e(TAG, "Error on SyncMessages : " + e.toString());
        }
    }

    /**
     * Schedules another run when no other work is waiting and messages newer than the saved last
     * date exist, such as ones that arrived during this sync.
     */
    private void RunIfNewCameIn() {
        if (!SyncBackwards && Synchronizer.GetExecutorQueue() == 0) {
            int forwardCount = MessagingDBHelper.getCountNewerThan(PreferenceStorage.GetLastMessageDate(ctx), ctx);
            if (forwardCount > 0) {
                YappyLogger.w(TAG, "Relooping SMS synchronizer, new messages came in: " + forwardCount);
                Synchronizer.ScheduleRun();
            }
        }
    }

    /**
     * Returns false, without sending, when a forward run sees other work waiting, and after a
     * failed post; otherwise it returns true, also for an empty queue. The queue is cleared after
     * every send attempt but is left as it was on the first check.
     */
    private boolean SendMessages (MessagesQueue messagesToSend) {
        if (!SyncBackwards && Synchronizer.GetExecutorQueue() > 0) {
            YappyLogger.w(TAG, "Restarting message sync, repository changed");
            return false;
        }

        if (messagesToSend.msgsToSend.size() == 1) {
            DeviceMessage message = messagesToSend.msgsToSend.get(0);
            if (communicator.PostMessage(message) || SyncBackwards) {
                // The last date only moves forward and the first date only moves back, or is set
                // when it is still -1, so the two dates always cover every message sent.
                if (message.getTime() > PreferenceStorage.GetLastMessageDate(ctx)) {
                    PreferenceStorage.SaveLastMessageDate(ctx, message.getTime());
                }
                if (PreferenceStorage.GetFirstMessageDate(ctx) == -1 || message.getTime() < PreferenceStorage.GetFirstMessageDate(ctx)) {
                    PreferenceStorage.SaveFirstMessageDate(ctx, message.getTime());
                }

                // Incoming messages that are already read update the stored last-read record for
                // their contact, or for the group's addresses.
                if (message.getIsRead() && !message.getFromMe()) {
                    String contact = (message.getIsGroupMessage()) ? message.getGroupAddresses() : message.getAddress();
                    helper.updateLastRead(contact, message.getTime(), message.getMessageId(), message.getMessageId());
                }
            }
            else {
                messagesToSend.Clear();
                return false;
            }

            messagesToSend.Clear();

        } else if (messagesToSend.msgsToSend.size() > 1) {
            // Sorting oldest first makes the first element the earliest time and the last element
            // the latest, which the date updates below rely on.
            Collections.sort(messagesToSend.msgsToSend, new Comparator<DeviceMessage>() {
                public int compare(DeviceMessage one, DeviceMessage two) {
                    if (one.getTime() < two.getTime()) {
                        return -1;
                    } else if (one.getTime() > two.getTime()) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            });
            DeviceMessages messages = new DeviceMessages();
            messages.setMessages(messagesToSend.msgsToSend);

            boolean wasSent = communicator.PostMessage(messages);

            if (wasSent || SyncBackwards) {
                YappyLogger.i(TAG, "Messages sent! Count:" + messagesToSend.msgsToSend.size());
                if (messagesToSend.msgsToSend.get(messagesToSend.msgsToSend.size() - 1).getTime() > PreferenceStorage.GetLastMessageDate(ctx)) {
                    PreferenceStorage.SaveLastMessageDate(ctx, messagesToSend.msgsToSend.get(messagesToSend.msgsToSend.size() - 1).getTime());
                }
                if (PreferenceStorage.GetFirstMessageDate(ctx) == -1 || messagesToSend.msgsToSend.get(0).getTime() < PreferenceStorage.GetFirstMessageDate(ctx)) {
                    PreferenceStorage.SaveFirstMessageDate(ctx, messagesToSend.msgsToSend.get(0).getTime());
                }

                for (DeviceMessage data : messagesToSend.msgsToSend) {
                    if (data.getIsRead() && !data.getFromMe()) {
                        String contact = (data.getIsGroupMessage()) ? data.getGroupAddresses() : data.getAddress();
                        helper.updateLastRead(contact, data.getTime(), data.getMessageId(), data.getMessageId());
                    }
                }
            }
            else {
                messagesToSend.Clear();
                return false;
            }

            messagesToSend.Clear();
        }

        return true;
    }

    /**
     * A local helper is used here instead of the field. The loop stops at the first failed
     * read-status post, and the entries after it are not tried in this run.
     */
    private void SynchronizeReadStates() {
        DatabaseHelper helper = new DatabaseHelper(ctx);

        ArrayList<ReadStatus> toUpdate = helper.GetContactsThatNeedSync();
        if (toUpdate != null && toUpdate.size() > 0) {
            YappyLogger.d(TAG, "Found " + toUpdate.size() + " message read statuses that need updating");
            for(ReadStatus status : toUpdate) {
                if (communicator.PostMessageRead(status)) {
                    helper.updateLastRead(status.getContact(), status.getTime(), status.getMessageID(), status.getMessageID());
                } else {
                    YappyLogger.e(TAG, "Error sending read message update, breaking");
                    return;
                }
            }
        }
    }


    /**
     * Collects loaded messages until NeedsFlush says to send them, counting SMS and MMS separately
     * for that check.
     */
    class MessagesQueue {
        public ArrayList<DeviceMessage> msgsToSend;
        public int SMSCount;
        public int MMSCount;

        public MessagesQueue() {
            msgsToSend = new ArrayList<DeviceMessage>();
            SMSCount = 0;
            MMSCount = 0;
        }

        public void Clear() {
            msgsToSend.clear();
            SMSCount = 0;
            MMSCount = 0;
        }

        public void Add(DeviceMessage  msg) {
            msgsToSend.add(msg);

            if (msg.getIsMMS()) {
                MMSCount++;
            }
            else {
                SMSCount++;
            }
        }

        //limits how much we send at once: more than 5 messages, any MMS,
        //or anything at all in low memory mode
        public boolean NeedsFlush() {
            // Six queued SMS return true here, so forward batches hold at most six messages.
            if (SMSCount + MMSCount > 5) {
                return true;
            }

            // A single MMS, or any single message in low memory mode, flushes at once, so those go
            // through the single-message path of SendMessages. The low memory preference is read
            // on every call.
            if (((SMSCount > 0 || MMSCount > 0) && PreferenceStorage.GetLowMemory(ctx)) || MMSCount > 0) {
                return true;
            }

            return false;
        }
    }

    /**
     * Date is in milliseconds for both kinds, since MMS dates are multiplied by 1000 when read.
     */
    class MessageInfo {
        public boolean isMMS;
        public long Date;
        public String ID;

        public MessageInfo(String id, boolean MMS, long date) {
            ID  = id;
            isMMS = MMS;
            Date = date;
        }
    }
}
