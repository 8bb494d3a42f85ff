package com.midador.endlessjabber.synchronizers;

import android.content.Context;
import android.os.AsyncTask;

import com.midador.endlessjabber.PreferenceStorage;
import com.midador.endlessjabber.ServerCommunicator;
import com.midador.endlessjabber.library.YappyLogger;
import com.midador.endlessjabber.messaging.MessageFacade;

/**
 * Fetches the server's send queue and hands each item to MessageFacade, at most once per 5 minutes
 * across all instances.
 */
public class SendQueueSynchronizer extends AsyncTask<Context, Void, Void> {
    private static final String TAG = "SendQueueSynchronizer";

    private static long LastQueueCheck; //The last time we checked the queue, this is static so individual instances won't keep hitting it
    private Context ctx;
    private boolean resetTimer;


    public SendQueueSynchronizer() {

    }

    /**
     * Passing true makes this run skip the 5-minute wait: the shared timestamp is cleared when the
     * run starts, after any check that was still running. The Boolean is unboxed, so it must not
     * be null.
     */
    public SendQueueSynchronizer(Boolean resetTimer) {
        this.resetTimer = resetTimer;
    }

    protected Void doInBackground(Context... params) {
        ctx = params[0];

        YappyLogger.d(TAG, "Entered SMS Queue check");

        if (!Synchronizer.registered  || PreferenceStorage.GetAPIToken(ctx) == null) {
            YappyLogger.d(TAG, "Exit SMS Queue check, not yet registered");
            return null;
        }

        if (resetTimer) {
            LastQueueCheck = 0;
        }

        //Check at most once every 5 minutes
        if (System.currentTimeMillis() - LastQueueCheck < 300000) {
            YappyLogger.d(TAG, "SMS queue already checked");
            return null;
        }

        ServerCommunicator communicator = new ServerCommunicator(ctx);
        String[] queue = communicator.GetSendQueue();

        if (queue != null)
        {
            YappyLogger.d(TAG, "Received SMS queue from server - " +queue.length+" items");
            for (int i=0;i<queue.length; i++)
            {
                //pause one second between messages
                MessageFacade.SendMessageWithPickup(ctx, queue[i], null);
                try {
                    // Sleeps one second after each item, so a queue of 10 takes at least 10
                    // seconds.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
            }
        }


        // Set only when the run reaches the end, even if the server returned no queue. Early exits
        // leave the timer untouched.
        LastQueueCheck = System.currentTimeMillis();
        YappyLogger.d(TAG, "Exit SMS queue");
        return null;
    }
}
