package com.midador.endlessjabber;

import static com.midador.endlessjabber.TestHost.app;
import static com.midador.endlessjabber.TestHost.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.os.AsyncTask;
import android.telephony.SmsManager;

import com.google.firebase.messaging.RemoteMessage;
import com.midador.endlessjabber.services.FirebaseInstanceIDService;
import com.midador.endlessjabber.services.ServiceManager;
import com.midador.endlessjabber.services.YappyFirebaseMessagingService;
import com.midador.endlessjabber.synchronizers.Synchronizer;
import com.midador.stubs.StandInServer;

import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

/** The host's part for the server-to-phone jobs: a registered phone, pushes, and the radio's send results. */
public class PhoneHost {

    /**
     * Registers this phone with the stand-in server the way the setup wizard does, its number
     * verified, and starts the sync services as the app's screens do, until the synchronizer
     * counts the phone as registered.
     */
    public static StandInServer.Device registerPhone() throws InterruptedException {
        PreferenceStorage.SaveEmail(app(), "ann@example.com");
        PreferenceStorage.SavePhoneVerified(app(), true);
        new FirebaseInstanceIDService().onTokenRefresh();
        ServiceManager.checkSynchronizationServices(app(), false);
        waitFor("the synchronizer's registration", 10, () -> Synchronizer.registered);
        // The first runs end (their queue check included) before the test plays the server's part.
        settle();
        // The radio (one per process) has sent nothing for this phone yet.
        radio().clearLastSentMultipartTextMessageParams();
        radio().clearLastSentMultimediaMessageParams();
        return TestHost.server.devices.get(PreferenceStorage.GetToken(app()));
    }

    /** Delivers a push as Firebase does (data "message", a worker thread) and waits until it is handled. */
    public static void push(String message) throws InterruptedException {
        YappyFirebaseMessagingService service = Robolectric.buildService(YappyFirebaseMessagingService.class).create().get();
        RemoteMessage remote = new RemoteMessage.Builder("x").addData("message", message).build();
        Thread worker = new Thread(() -> service.onMessageReceived(remote));
        worker.start();
        waitFor("the push " + message, 20, () -> !worker.isAlive());
    }

    /**
     * Waits until no sync run or the tasks it starts (uploads, back-fill, contacts, queue check) are running or waiting (for 300 ms on end), so that
     * none reaches into the next test or picks up what the test queues: the app keeps its
     * synchronizer in static fields, and a run that finds the next test's cleared settings asks
     * for an API token without a login token.
     */
    public static void settle() throws InterruptedException {
        settle(true);
    }

    /** With tasks false, only the runs themselves: an earlier test's tasks end on that test's main looper, which is gone. */
    static void settle(boolean tasks) throws InterruptedException {
        long[] idleSince = {System.currentTimeMillis()};
        waitFor("the sync runs to end", 20, () -> {
            ThreadPoolExecutor runs = ReflectionHelpers.getStaticField(Synchronizer.class, "executor");
            boolean tasksRunning = false;
            if (tasks) for (String task : new String[] {"sendQueueSynchronizer", "smsSynchronizer", "smsOldMessageSynchronizer", "contactSynchronizer"}) {
                AsyncTask<?, ?, ?> t = ReflectionHelpers.getStaticField(Synchronizer.class, task);
                tasksRunning |= t != null && t.getStatus() != AsyncTask.Status.FINISHED;
            }
            if (Synchronizer.GetExecutorQueue() > 0 || runs.getActiveCount() > 0 || Synchronizer.isRegistering.get() || Synchronizer.isLoading.get()
                    || tasksRunning) {
                idleSince[0] = System.currentTimeMillis();
            }
            return System.currentTimeMillis() - idleSince[0] > 300;
        });
    }

    public static ShadowSmsManager radio() {
        return shadowOf(SmsManager.getDefault());
    }

    /** The radio reports the last SMS: each part's sent intent fires with this result code. */
    public static void smsSent(int resultCode) throws PendingIntent.CanceledException {
        for (PendingIntent sent : radio().getLastSentMultipartTextMessageParams().getSentIntents()) {
            sent.send(app(), resultCode, null);
        }
    }

    /** The radio reports the last MMS: its sent intent fires with this result code. */
    public static void mmsSent(int resultCode) throws PendingIntent.CanceledException {
        radio().getLastSentMultimediaMessageParams().getSentIntent().send(app(), resultCode, null);
    }
}
