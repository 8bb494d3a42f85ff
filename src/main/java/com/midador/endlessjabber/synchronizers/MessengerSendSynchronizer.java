package com.midador.endlessjabber.synchronizers;

import android.content.Context;
import android.os.AsyncTask;

import com.midador.endlessjabber.EJApp;
import com.midador.endlessjabber.PreferenceStorage;
import com.midador.endlessjabber.library.YappyLogger;
import com.midador.endlessjabber.library.communication.IPostProgress;
import com.midador.endlessjabber.receivers.ConnectivityMonitor;
import com.midador.yappy.adapters.ConversationAdapter;
import com.midador.yappy.adapters.MessagesAdapter;
import com.midador.yappy.dto.QueueMessage;
import com.midador.yappy.messenger.MessengerFacade;
import com.midador.yappy.utilities.ServerCommunicator;
import com.midador.yappy.utilities.YappyDatabaseHelper;

import java.util.ArrayList;

/**
 * Drains the local Messenger send queue on a background thread. ReRun() makes it do another full
 * pass after the queue runs empty.
 */
public class MessengerSendSynchronizer extends AsyncTask<Context, Void, Void> {
    private static final String TAG = "MessengerSendSynchronizer";

    private Context ctx;
    private boolean rerun = true;


    protected Void doInBackground(Context... params) {
        ctx = params[0];

        YappyLogger.d(TAG, "Entered Messenger Queue check");

        if (!Synchronizer.registered  || PreferenceStorage.GetAPIToken(ctx) == null) {
            YappyLogger.d(TAG, "Exit Messenger Queue check, not yet registered");
            rerun = false;
            return null;
        }

        //if they do have a queue, then fire up the background process
        YappyDatabaseHelper helper = new YappyDatabaseHelper(EJApp.getAppContext());

        // ReRun() may set the flag while a pass is running. Clearing it first means such a request
        // gets one more pass.
        while (rerun) {
            rerun = false;
            ArrayList<QueueMessage> msgs =  helper.GetQueuedMessages();

            // The queue is re-read after each batch, so messages queued during sending are picked
            // up in the same pass. Without a connection they wait in the queue for a later pass.
            while(msgs.size() > 0 && ConnectivityMonitor.isConnected) {
                ProcessMessages(msgs, helper);
                msgs = helper.GetQueuedMessages();
            }
        }

        YappyLogger.d(TAG, "Exit SMS Queue check");
        return null;
    }

    private void ProcessMessages(ArrayList<QueueMessage> msgs, YappyDatabaseHelper helper) {
        if (msgs.size() > 0)
        {
            YappyLogger.d(TAG, "Found " + msgs.size() + " messages to send from Messenger");
        }

        if (!ConnectivityMonitor.isConnected) {
            YappyLogger.d(TAG, "Cancelling message send, we are not connected to the internet");
            return;
        }

        MessageUploadTracker track;
        for (QueueMessage msg : msgs) {
            // track stays null for non-MMS messages, so every use of it below is guarded by
            // getIsMMS().
            track = null;
            if (msg.getIsMMS()) {
                track = new MessageUploadTracker(msg.getMessageID());
            }

            boolean wasSent = false;
            int sendCount = 0;
            //give it 5 tries
            while (!wasSent && sendCount < 5) {
                //if it was successfully sent then we don't need to send it again, if not, it will be in the queue
                if (msg.getIsMMS()) {
                    track.PostProgress(0f);
                }
                // Marked as queued before each attempt and unmarked on failure, so the flag is set
                // only while a post is in flight.
                MessagesAdapter.getInstance(EJApp.getAppContext()).ChangeMessageWasQueued(true, msg.getMessageID());
                ServerCommunicator communicator = new ServerCommunicator();
                wasSent = communicator.PostMessage(msg.getDeviceIdentifier(), msg.getContactIdentifier(), msg.getText(), msg.getCleanImageURI(), msg.getYapMessage(), msg.getDefaultRotation(), track);

                if (!wasSent) {
                    MessagesAdapter.getInstance(EJApp.getAppContext()).ChangeMessageWasQueued(false, msg.getMessageID());
                    if (msg.getIsMMS()) {
                        track.PostProgress(0f);
                    }

                    //wait 2 seconds after the first failure, half a second after the others
                    try {
                        // sendCount is 0 only after the first failure. That gives 2000 ms once,
                        // then 500 ms after each later failure, including the last one: 2000 + 4 ×
                        // 500 = 4000 ms in all.
                        if (sendCount % 5 == 0) {
                            Thread.sleep(2000);
                        } else {
                            Thread.sleep(500);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    sendCount++;
                }
                else {
                    if (msg.getIsMMS()) {
                        track.PostProgress(1f);
                    }

                    MessagesAdapter.getInstance(EJApp.getAppContext()).MarkMessageAsNoLongerQueued_ByID(msg.getMessageID());
                    helper.RemoveMessage(msg);
                }
            }

            // Five failed attempts mark the message as failed, in the store too (the adapter holds
            // only the open conversation's messages), so the queue leaves it.
            if (!wasSent) {
                msg.setState(2);
                helper.UpdateMessage(msg);
                MessagesAdapter.getInstance(EJApp.getAppContext()).MarkMessageAsFailed(msg.getMessageID());
            }
        }

        // The selected conversation is refreshed once per batch, after every message has been
        // tried.
        MessengerFacade.RefreshMessages(EJApp.getAppContext(), ConversationAdapter.getInstance().GetSelectedConversation());
    }

    /** A ReRun() that came after the last pass, while the task was not yet FINISHED, starts another task. */
    @Override
    protected void onPostExecute(Void result) {
        if (rerun) new android.os.Handler().post(Synchronizer::TrySendMessage);
    }

    public void ReRun() {
        rerun = true;
    }

    private class MessageUploadTracker implements IPostProgress
    {
        private int MessageID;

        public MessageUploadTracker(int messageID) {
            MessageID = messageID;
        }

        public void PostProgress(int total, int progress) {
            // Float division gives a 0–1 fraction, e.g. 250 of 1000 → 0.25. The single-argument
            // overload below passes its value through unchanged, so callers pass 0 and 1 there.
            float finalVal = (float)progress/(float)total;
            MessagesAdapter.getInstance(EJApp.getAppContext()).MarkMessageUploadProgressByID(MessageID, finalVal);
        }

        public void PostProgress(float progress) {
            MessagesAdapter.getInstance(EJApp.getAppContext()).MarkMessageUploadProgressByID(MessageID, progress);
        }
    }
}
