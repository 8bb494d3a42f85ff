package com.midador.endlessjabber.services;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.ContactsContract;

import com.midador.endlessjabber.Preferences;
import com.midador.endlessjabber.library.AlarmController;
import com.midador.endlessjabber.library.YappyLogger;
import com.midador.endlessjabber.observers.ContactsObserver;
import com.midador.endlessjabber.observers.SmsObserver;
import com.midador.endlessjabber.receivers.ConnectivityMonitor;
import com.midador.endlessjabber.synchronizers.Synchronizer;

/**
 * Starts the parts that keep the phone-to-server sync going: the SMS and contacts observers, the
 * connectivity receiver, the periodic job and the keep-alive alarms, then queues a sync run. Each
 * part is set up once per process; force tears them down and sets them up again. Quick enough for
 * the main thread, and harmless before setup (the sync run then ends at once for lack of a token).
 */
public class ServiceManager {
    private static final String TAG = "ServiceManager";

    /**
     * JobScheduler id of YappyJobService.
     */
    public static final int JOB_ID = 1;

    /**
     * The shortest period JobScheduler allows.
     */
    private static final long JOB_PERIOD = 15 * 60 * 1000L;

    private static final Object locker = new Object();

    /**
     * Observer callbacks query the providers, so they run on this thread rather than the main one.
     */
    private static HandlerThread observerThread;
    private static SmsObserver smsObserver;
    private static ContactsObserver contactsObserver;
    private static ConnectivityMonitor connectivityMonitor;
    private static boolean alarmsSet = false;

    public static void checkSynchronizationServices(Context ctx, boolean force) {
        final Context context = ctx.getApplicationContext();

        synchronized (locker) {
            if (force) {
                YappyLogger.i(TAG, "Restarting synchronization services");
                TearDown(context);
            }

            RegisterObservers(context);
            RegisterConnectivityMonitor(context);
            ScheduleJob(context);

            // The alarms fire every minute and each firing comes back here, so they are armed only
            // once; arming them again would fire them again at once.
            if (!alarmsSet) {
                AlarmController.CreateNetworkAlarm(context);
                AlarmController.CreateRestartServiceAlarm(context);
                alarmsSet = true;
            }
        }

        Synchronizer.ScheduleRun();
    }

    private static void TearDown(final Context context) {
        if (smsObserver != null) {
            context.getContentResolver().unregisterContentObserver(smsObserver);
            smsObserver = null;
        }
        if (contactsObserver != null) {
            context.getContentResolver().unregisterContentObserver(contactsObserver);
            contactsObserver = null;
        }

        RunOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (locker) {
                    if (connectivityMonitor != null) {
                        context.unregisterReceiver(connectivityMonitor);
                        connectivityMonitor = null;
                    }
                }
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            scheduler.cancel(JOB_ID);
        }

        alarmsSet = false;
    }

    private static void RegisterObservers(Context context) {
        if (observerThread == null) {
            observerThread = new HandlerThread("ObserverThread");
            observerThread.start();
        }
        Handler handler = new Handler(observerThread.getLooper());

        if (smsObserver == null) {
            smsObserver = new SmsObserver(handler, context);
            context.getContentResolver().registerContentObserver(Preferences.SMS_STATUS_URI, true, smsObserver);
            context.getContentResolver().registerContentObserver(Preferences.MMS_STATUS_URI, true, smsObserver);
            YappyLogger.d(TAG, "SMS observer registered");
        }

        if (contactsObserver == null) {
            contactsObserver = new ContactsObserver(handler, context);
            context.getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, contactsObserver);
            YappyLogger.d(TAG, "Contacts observer registered");
        }
    }

    /**
     * ConnectivityMonitor binds a static Handler to the thread that first loads it, and callers
     * may be worker threads without a Looper, so it is created and registered on the main thread.
     */
    private static void RegisterConnectivityMonitor(final Context context) {
        RunOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (locker) {
                    if (connectivityMonitor == null) {
                        connectivityMonitor = new ConnectivityMonitor();
                        context.registerReceiver(connectivityMonitor, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
                        YappyLogger.d(TAG, "Connectivity monitor registered");
                    }
                }
            }
        });
    }

    private static void ScheduleJob(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return;

        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            if (job.getId() == JOB_ID)
                return;
        }

        JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(context, YappyJobService.class))
                .setPeriodic(JOB_PERIOD)
                .build();
        scheduler.schedule(job);
        YappyLogger.d(TAG, "Job scheduled");
    }

    private static void RunOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper())
            runnable.run();
        else
            new Handler(Looper.getMainLooper()).post(runnable);
    }
}
