/*
 * Runs one background synchronization pass per Synchronizer task on a single-thread executor, and
 * offers static helpers to schedule passes, start message sending and stop the workers. A pass
 * first makes sure the device holds a push registration, then, until a load succeeds, downloads
 * startup data from the server and applies it to preferences, read statuses, accounts and
 * conversations. After that, each pass that gets this far connects the live service, runs the
 * connectivity monitor and starts the contact, SMS, old-SMS and send-queue AsyncTasks when they
 * are not already running. Static flags and atomic locks carry state between passes so that
 * registration and loading never run in two passes at once.
 */
package com.midador.endlessjabber.synchronizers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import android.util.SparseArray;

import com.midador.endlessjabber.DatabaseHelper;
import com.midador.endlessjabber.EJApp;
import com.midador.endlessjabber.MessagingDBHelper;
import com.midador.endlessjabber.PreferenceStorage;
import com.midador.endlessjabber.Preferences;
import com.midador.endlessjabber.SDKIntegration.SDKBroadcaster;
import com.midador.endlessjabber.ServerCommunicator;
import com.midador.endlessjabber.Utils;
import com.midador.endlessjabber.dto.ReadStatus;
import com.midador.endlessjabber.dto.StartupData;
import com.midador.endlessjabber.library.NetworkPinger;
import com.midador.endlessjabber.library.YappyLogger;
import com.midador.endlessjabber.receivers.ConnectivityMonitor;
import com.midador.endlessjabber.services.FirebaseInstanceIDService;
import com.midador.endlessjabber.signalR.JabberMode;
import com.midador.yappy.adapters.AccountAdapter;
import com.midador.yappy.dto.Account;
import com.midador.yappy.messenger.MessengerFacade;
import com.midador.yappy.utilities.NotificationManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Each instance is one pass; ScheduleRun queues instances on the single-thread executor, so passes
 * run one after another and never overlap.
 */
public class Synchronizer implements Runnable {

    private static final String TAG = "SynchronizeTimerTask";

    /**
     * Set true once read statuses have been synced during loading, before accounts and
     * conversations are refreshed; loadedData follows at the end of the same block.
     */
    public static boolean loadedshortData;

    /**
     * Once true, later passes skip the startup-data block entirely; it is only set when no step of
     * that block returned early.
     */
    public static boolean loadedData;

    /**
     * Lock around the registration block: the pass that wins compareAndSet does the work, and any
     * other pass seeing true returns at once. Every exit from the block after winning sets it back
     * to false.
     */
    public static final AtomicBoolean isRegistering = new AtomicBoolean(false);
    
    /**
     * Same kind of lock for the startup-data block; each early return after acquiring it clears
     * it, so a later pass can retry.
     */
    public static final AtomicBoolean isLoading = new AtomicBoolean(false);
    
    private static FirebaseInstanceIDService firebase = new FirebaseInstanceIDService();

    /**
     * Kept in a field so GetExecutorQueue can read how many passes are waiting; the running pass
     * is not in it.
     */
    private static LinkedBlockingQueue<Runnable> executorQueue = new LinkedBlockingQueue<>();

    /**
     * One core and one maximum thread over an unbounded queue, so passes run strictly one at a
     * time.
     */
    private static ExecutorService executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, executorQueue);

    /**
     * Separate single thread for MessengerSendSynchronizer tasks, so sends run one at a time and
     * never wait behind a synchronizer pass.
     */
    private static ExecutorService senderExecutor = Executors.newSingleThreadExecutor();

    /**
     * Handles to the last started task of each kind; run starts a new contact, SMS, old-SMS or
     * send-queue task only when its handle is null or FINISHED, and KillThreads cancels unfinished
     * ones.
     */
    private static ContactSynchronizer contactSynchronizer;

    private static SmsSynchronizer smsSynchronizer;

    private static SmsSynchronizer smsOldMessageSynchronizer;
    
    /**
     * Unlike the other handles, a still-running sender is asked to ReRun by TrySendMessage instead
     * of being replaced.
     */
    private static MessengerSendSynchronizer messengerSendSynchronizer;

    private static SendQueueSynchronizer sendQueueSynchronizer;

    /**
     * Set true once a registration id is stored, has been sent to the server and Firebase reports
     * no pending update; from then on passes only refresh Firebase when it asks.
     */
    public static boolean registered;

    public Synchronizer() {
    }

    /**
     * Makes sure the error notification in trackGCMTry appears at most once per process.
     */
    private static Boolean shownError = false;
    /**
     * Counts registration attempts made while connected; it is private and only ever increases.
     */
    private static long GCMErrorCount;

    @SuppressLint("NewApi")
    @Override
    public void run() {
        // Lowers this worker thread's priority so the pass does not compete with the UI thread.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

        // Looper.prepare throws if the thread already has a Looper, hence the check.
        if (Looper.myLooper() == null)
            Looper.prepare();

        // Registration branch runs until registered becomes true; after that only the Firebase
        // refresh in the else branch runs.
        if (registered == false) {
            //Not registered, so try and register
            if (isRegistering.compareAndSet(false, true) == false) {
                YappyLogger.i(TAG, "We are still registering, exit synchronizer loop");
                return;
            }

            YappyLogger.i(TAG, "Synchronizer found no registration, starting process");

            //Always make sure we have a registration token!
            if (PreferenceStorage.GetToken(EJApp.getAppContext()) == null) {
                // Without the token nothing can be registered, so the lock is released and the
                // pass ends; a later pass tries again.
                YappyLogger.i(TAG, "No token found, ending timer run (need to create this during main setup)");
                isRegistering.set(false);
                return;
            }

            // CheckAPIToken fetches and stores an API token when none is stored; false means the
            // server returned none.
            if (!CheckAPIToken()) {
                isRegistering.set(false);
                return;
            }

            //Ask the server about the stored GCM id; the answer is not used, so the id is never wiped here
            if (PreferenceStorage.GetAPIToken(EJApp.getAppContext()) != null &&
                    PreferenceStorage.getRegistrationId(EJApp.getAppContext()) != null) {
                boolean goodGCM = true;
                ServerCommunicator comm = new ServerCommunicator(EJApp.getAppContext());
                comm.IsGCMGood();
                if (goodGCM == false)
                    PreferenceStorage.storeRegistrationId(EJApp.getAppContext(), null);
            }

            //If someone is already registered, we are good.
            String regId = PreferenceStorage.getRegistrationId(EJApp.getAppContext());

            //Check if we have GCM id attached or stored RegID
            if (regId == null || regId.length() == 0 ||
                    PreferenceStorage.GetGCMTokenSent(EJApp.getAppContext()) == false || firebase.NeedsUpdate()) {
                // Registration is redone when the id is missing or empty, was never sent to the
                // server, or Firebase reports it needs an update.
                YappyLogger.i(TAG, "No GCM registration found, starting registration process");

                // Forced update; trackGCMTry then counts the attempt if the device is connected.
                firebase.UpdateIfNeeded(true); //If set, will force
                trackGCMTry();

                //Unset lock
                isRegistering.set(false);

                //Confirm we are set
                if (regId != null &&
                        regId.length() > 0 && PreferenceStorage.GetGCMTokenSent(EJApp.getAppContext()) &&
                        firebase.NeedsUpdate() == false) {
                    // Success is judged with regId as read before UpdateIfNeeded together with
                    // fresh sent and update flags, so a pass that began without an id returns
                    // below and a later pass, reading the new id, can set registered.
                    YappyLogger.d(TAG, "GCM registration success");
                    registered = true;
                    isRegistering.set(false);
                }

                //Somehow registration failed, skip for now. Will try again on a later run
                if (registered != true)
                    return;
            } else {
                // Everything was already in place, so registration is marked done without
                // contacting Firebase.
                YappyLogger.d(TAG, "GCM registration found");
                registered = true;
                isRegistering.set(false);
            }

        } else {
            //Recheck again if needed
            if (firebase.NeedsUpdate()) {
                // Already registered: a pending Firebase update is applied without forcing and
                // counted by trackGCMTry; registered stays true either way.
                firebase.UpdateIfNeeded(false); //If set, will not force
                trackGCMTry();
            }
        }

        // A failed load leaves loadedData false, so the next pass repeats the whole block from the
        // start.
        if (loadedData == false) {
            //Make sure we aren't already loading
            if (isLoading.compareAndSet(false, true) == false) {
                YappyLogger.i(TAG, "We are still loading, exit synchronizer");
                return;
            }

            // Quits the Looper prepared at the start of the pass; myLooper keeps returning it, so
            // later passes on this thread skip prepare.
            Looper.myLooper().quit();

            SDKBroadcaster.BroadCastUpdateInfo(EJApp.getAppContext());

            if (!CheckAPIToken()) {
                YappyLogger.d(TAG, "Exit Sync, API token error from server");
                isLoading.set(false);
                return;
            }

            //Send up referrer information
            if (!PreferenceStorage.GetReferrer(EJApp.getAppContext()).equalsIgnoreCase("") && !PreferenceStorage.GetSentReferrer(EJApp.getAppContext())) {
                // The referrer is posted only when a non-empty one is stored and not yet sent; the
                // sent flag is saved only on success, so a failed post is retried on the next
                // load.
                ServerCommunicator comm = new ServerCommunicator(EJApp.getAppContext());
                if (comm.PostReferrerInformation(PreferenceStorage.GetReferrer(EJApp.getAppContext())))
                    PreferenceStorage.SaveSentReferrer(EJApp.getAppContext(), true);
            }

            // On phones the stored read statuses are dropped here and rebuilt from the server's
            // list once the startup data arrives.
            if (PreferenceStorage.GetIsTablet(EJApp.getAppContext()) == false) {
                DatabaseHelper helper = new DatabaseHelper(EJApp.getAppContext());
                helper.dropReadStatuses();
            }

            //Sync with server info
            ServerCommunicator comm = new ServerCommunicator(EJApp.getAppContext());
            // A null result ends the pass with isLoading cleared; settings saved above, such as
            // the sent referrer flag, stay saved.
            StartupData stuff = comm.GetStartupData(EJApp.getAppContext());
            YappyLogger.d(TAG, "Startup data downloaded");
            if (stuff == null) {
                YappyLogger.d(TAG, "Exit Sync, startup data is null");
                isLoading.set(false);
                return;
            }

            PreferenceStorage.SaveIsPro(EJApp.getAppContext(), stuff.getIsPro());

            MessengerFacade.RefreshAccounts(EJApp.getAppContext());

            if (PreferenceStorage.GetIsTablet(EJApp.getAppContext()) == false) {
                //If server returned -1, set to current time
                long lastDate = stuff.getLastMessageTime();
                // Example: the server returns -1, so lastDate becomes the current time in
                // milliseconds, while the first date is stored as given. Clearing SyncOldComplete
                // lets the old-message task run again for the new range.
                if (lastDate == -1)
                    lastDate = System.currentTimeMillis();

                //Set first and last and turn off sync old complete so we pick up our messages
                PreferenceStorage.SaveLastMessageDate(EJApp.getAppContext(), lastDate);
                PreferenceStorage.SaveFirstMessageDate(EJApp.getAppContext(), stuff.getFirstMessageTime());
                PreferenceStorage.SaveSyncOldComplete(EJApp.getAppContext(), false);
            }

            //Send up the locale if the server's copy doesn't match ours

            String currentLocale = Locale.getDefault().toString();
            // A null server locale or one that differs counts as a mismatch. Example: server
            // "en-US" becomes "en_US" after the replace and matches Locale.toString() "en_US", so
            // nothing is posted.
            String serverLocale = stuff.getLocale();

            if (serverLocale != null && (serverLocale.compareTo(currentLocale) == 0 || serverLocale.replace("-", "_").compareTo(currentLocale) == 0)) {
                //Good to go, matches
            } else {
                //Send up new locale, doesn't match
                YappyLogger.d(TAG, "Updating locale");
                ServerCommunicator locComm = new ServerCommunicator(EJApp.getAppContext());
                locComm.PostLocale(PreferenceStorage.GetToken(EJApp.getAppContext()));
            }

            int currentVersion = Build.VERSION.SDK_INT;
            int serverVersion = stuff.getOSVersion();

            // Posts the current SDK level whenever it differs from the server's copy, for example
            // server 28 and device 30 sends 30.
            if (serverVersion != currentVersion) {
                YappyLogger.d(TAG, "Updating version");
                ServerCommunicator verComm = new ServerCommunicator(EJApp.getAppContext());
                verComm.PostOSVersion(currentVersion);
            }

            //Get our read statuses only if we are a phone! Otherwise, we are a tablet :/
            if (PreferenceStorage.GetIsTablet(EJApp.getAppContext()) == false) {
                //Get our read statuses
                YappyLogger.d(TAG, "Syncing read states");
                // First mirrors the server's statuses in the local database, then marks matching
                // device SMS as read, then records the newest read inbox message per address.
                DatabaseHelper helper = new DatabaseHelper(EJApp.getAppContext());

                helper.updateReadStatusesFromServer(stuff.getReadStatuses());

                EnsureReadStatus(stuff.getReadStatuses());

                // GetPhoneReadStatus queries the SMS inbox; a SecurityException there means SMS
                // read access is gone, so the device is unlinked and loading stops.
                try {
                    GetPhoneReadStatus();
                } catch (SecurityException e) {
                    //No SMS access, unlink
                    YappyLogger.e(TAG, "SMS access issue, unlinking", e);

                    Utils.Unlink(EJApp.getAppContext(), "Yappy has been disconnected due to security access issue (READ_SMS not granted). Please re-setup Yappy.", true);

                    isLoading.set(false);
                    return;
                }

                YappyLogger.d(TAG, "Done syncing read states");
            }

            loadedshortData = true;

            //Refresh accounts from the server
            Date now = new Date();
            // Time taken before the request, so the saved sync date marks when the account fetch
            // began.
            long lastLoginSync = now.getTime();
            Account[] accounts = null;

            com.midador.yappy.utilities.ServerCommunicator servCom = new com.midador.yappy.utilities.ServerCommunicator(EJApp.getAppContext());
            accounts = servCom.GetAccounts();

            // Accounts and the sync date are only replaced when the server returns at least one
            // account; null or an empty array keeps the old ones.
            if (accounts != null && accounts.length > 0) {
                AccountAdapter adapter = AccountAdapter.getInstance();
                adapter.RefreshAccounts(accounts);
                PreferenceStorage.SaveLastAccountSyncDate(EJApp.getAppContext(), lastLoginSync);
            }

            // Conversations are refreshed on tablets always, and on phones only with messenger
            // enabled.
            if (PreferenceStorage.GetIsTablet(EJApp.getAppContext()) ||
                    PreferenceStorage.GetEnableMessenger(EJApp.getAppContext())) {
                MessengerFacade.RefreshConversationList();
            }


            YappyLogger.d(TAG, "Done loading startup data");
            // Reached only when no step above returned early, so both flags mark a complete load.
            loadedData = true;
            isLoading.set(false);
        }

        // Runs on every pass, including those that skipped loading; with no token the pass stops
        // before any service work below.
        if (PreferenceStorage.GetAPIToken(EJApp.getAppContext()) == null) {
            ServerCommunicator comm = new ServerCommunicator(EJApp.getAppContext());
            String apiToken = comm.GetAPIToken(PreferenceStorage.GetToken(EJApp.getAppContext()));

            if (apiToken == null) {
                YappyLogger.d(TAG, "Exit Sync, API token error from server");
                return;
            }

            PreferenceStorage.SaveAPIToken(EJApp.getAppContext(), apiToken);
        }
        //Send up a sync message as a tablet
        if (PreferenceStorage.GetIsTablet(EJApp.getAppContext()) &&
                PreferenceStorage.SentTabletState(EJApp.getAppContext()) == false) {
            // Tablet mode is posted once; the sent flag is saved after SetTabletMode returns,
            // without checking any result.
            ServerCommunicator comm = new ServerCommunicator(EJApp.getAppContext());
            comm.SetTabletMode();

            PreferenceStorage.SaveSentTabletState(EJApp.getAppContext(), true);
        }

        //First check network
        NetworkPinger.ExecuteIfNeeded(EJApp.getAppContext());

        //Next, connect the JABBER service
        JabberMode.DoWork(EJApp.getAppContext());

        //Next, run our connectivity monitor
        ConnectivityMonitor.Run();

        //Check to see if someone stranded on queue
        TrySendMessage();

        //Last, we run other services as background stuff only
        //This one shouldn't run for tablets. Only if we haven't run it in a day
        if (PreferenceStorage.GetIsTablet(EJApp.getAppContext()) == false &&
                (PreferenceStorage.GetLastContactSyncDate(EJApp.getAppContext()) == -1 ||
                        System.currentTimeMillis() - PreferenceStorage.GetLastContactSyncDate(EJApp.getAppContext()) > 24 * 60 * 60 * 1000) &&
                (contactSynchronizer == null || contactSynchronizer.getStatus() == AsyncTask.Status.FINISHED)) {

            // Contact sync starts only on phones, when the stored last contact sync date is -1 or
            // older than 24 hours (24*60*60*1000 = 86,400,000 ms), and no earlier contact task is
            // unfinished. Example: a sync 90,000,000 ms ago starts a task, one 3,600,000 ms ago
            // does not. On API 11+ the task goes to the shared pool explicitly; older versions use
            // execute().
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                contactSynchronizer = (ContactSynchronizer) new ContactSynchronizer()
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, EJApp.getAppContext());
            } else {
                contactSynchronizer = (ContactSynchronizer) new ContactSynchronizer()
                        .execute(EJApp.getAppContext());
            }

        }

        // A new-message SMS task is started on phones each pass unless the last one is still
        // unfinished.
        if (PreferenceStorage.GetIsTablet(EJApp.getAppContext()) == false &&
                (smsSynchronizer == null || smsSynchronizer.getStatus() == AsyncTask.Status.FINISHED)) {

            //Sleep SMS a little bit
            try {
                // Pauses 200 ms before starting the SMS task; an interrupt only ends the pause
                // early.
                Thread.sleep(200);
            } catch (InterruptedException e) {
            }

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                // The argument is false here, while the task kept in smsOldMessageSynchronizer
                // below is built with true.
                smsSynchronizer = (SmsSynchronizer) new SmsSynchronizer(false)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, EJApp.getAppContext());
            } else {
                smsSynchronizer = (SmsSynchronizer) new SmsSynchronizer(false)
                        .execute(EJApp.getAppContext());
            }
        }

        //Attempt to sync old messages, if sync old not running and not complete
        if (PreferenceStorage.GetIsTablet(EJApp.getAppContext()) == false &&
                PreferenceStorage.GetSyncOld(EJApp.getAppContext()) &&
                PreferenceStorage.GetSyncOldComplete(EJApp.getAppContext()) == false &&
                (smsOldMessageSynchronizer == null || smsOldMessageSynchronizer.getStatus() == AsyncTask.Status.FINISHED)) {

            //Check network settings here. If we have the setting to WIFI only on sync old and we aren't connected to wifi, don't continue
            ConnectivityManager connManager = (ConnectivityManager) EJApp.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            // Reached only on phones with sync-old on, not yet complete, and no unfinished
            // old-message task.
            NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            // Starts when Wi-Fi-only is off, or when it is on and Wi-Fi is connected; otherwise
            // this pass skips it and a later pass checks again.
            if (PreferenceStorage.GetSyncOldWifiOnly(EJApp.getAppContext()) == false ||
                    (PreferenceStorage.GetSyncOldWifiOnly(EJApp.getAppContext()) && mWifi.isConnected())) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                    smsOldMessageSynchronizer = (SmsSynchronizer) new SmsSynchronizer(true)
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, EJApp.getAppContext());
                } else {
                    smsOldMessageSynchronizer = (SmsSynchronizer) new SmsSynchronizer(true)
                            .execute(EJApp.getAppContext());
                }
            }


        }

        //Check if we have a send queue to sync with
        if (PreferenceStorage.GetIsTablet(EJApp.getAppContext()) == false &&
                (sendQueueSynchronizer == null || sendQueueSynchronizer.getStatus() == AsyncTask.Status.FINISHED)) {

            // The send-queue task follows the same one-at-a-time rule as the SMS task.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                sendQueueSynchronizer = (SendQueueSynchronizer) new SendQueueSynchronizer()
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, EJApp.getAppContext());
            } else {
                sendQueueSynchronizer = (SendQueueSynchronizer) new SendQueueSynchronizer()
                        .execute(EJApp.getAppContext());
            }
        }

        //Run garbage collection at most once a minute while the queue is nearly empty
        if (GetExecutorQueue() <= 1 && System.currentTimeMillis() - LastGCCollect > 60000) {
            System.gc();
            LastGCCollect = System.currentTimeMillis();
        }
    }

    /**
     * Counts an attempt only while ConnectivityMonitor reports a connection, so offline attempts
     * never raise the notification. Example: the sixth counted attempt makes the count 6, which
     * passes the > 5 test, and the notification is created; shownError blocks it afterwards.
     */
    private void trackGCMTry() {
        if (ConnectivityMonitor.isConnected) {
            GCMErrorCount++;
            //Tell the user something is up if this fails more than 5 times while we claim we are connected
            if (GCMErrorCount > 5 && shownError == false) {
                shownError = true;
                NotificationManager.createAndroidNotification(EJApp.getAppContext(), "Yappy encountered a serious error. Please disconnect from Yappy and reconnect to fix the issue.");
            }
        }
    }

    /**
     * Queues a pass only when none is waiting; the running pass is not in the queue, so at most
     * one pass waits behind it. Example: with pass A running and the queue empty, the call queues
     * B; a second call while B waits logs and skips.
     */
    public static void ScheduleRun() {
        if (GetExecutorQueue() == 0)
            executor.execute(new Synchronizer());
        else
            YappyLogger.i(TAG, "Skipping queue of new synchronizer run, queue already at " + GetExecutorQueue());
    }

    /**
     * Returns true when a token is already stored, with no server call; otherwise asks the server
     * using the token from GetToken and stores the answer. Returns false only when the server
     * returns null.
     */
    private boolean CheckAPIToken() {
        if (PreferenceStorage.GetAPIToken(EJApp.getAppContext()) == null) {
            ServerCommunicator comm = new ServerCommunicator(EJApp.getAppContext());
            String apiToken = comm.GetAPIToken(PreferenceStorage.GetToken(EJApp.getAppContext()));

            if (apiToken == null) {
                YappyLogger.d(TAG, "Exit Sync, API token error from server");
                return false;
            }

            PreferenceStorage.SaveAPIToken(EJApp.getAppContext(), apiToken);
        }

        return true;

    }

    /**
     * Marks local SMS as read according to the read statuses from the server
     */
    private void EnsureReadStatus(ReadStatus[] readStatuses) {
        // A null list changes nothing.
        if (readStatuses == null)
            return;

        // Conversations are read once and reused for every status; Utils.UpdateReadStatus returns
        // how many messages it marked.
        SparseArray<ArrayList<String>> conversations = MessagingDBHelper.getConversations(EJApp.getAppContext());

        for (ReadStatus read : readStatuses) {
            int total = Utils.UpdateReadStatus(EJApp.getAppContext(), read, conversations);

            if (total > 0)
                YappyLogger.i(TAG,
                        "Updated " + total + " SMS messages as read for " + read.getContact());
        }
    }

    private static long LastGCCollect = 0;

    /**
     * Records, for each stripped inbox address, the date and _id of its newest read SMS. Example:
     * two read rows for one address with dates 500 and 300 arrive in that order because of "date
     * DESC", so the 500 row is kept and the 300 row skipped. Addresses that strip to the same
     * string share one entry. A SecurityException from the query reaches run, which unlinks.
     */
    private void GetPhoneReadStatus() {
        //Grab the newest read inbox message for each address
        String[] projection = new String[]{"address",
                "date",
                "_id"};

        //Create a new list of these objects
        Map<String, Long> phoneLastRead = new HashMap<>();
        Map<String, Integer> lastReadIds = new HashMap<>();

        // Get all read SMS messages, newest first
        String[] whereArgsAll = null;
        String where = "read=1";

        Cursor cursor = EJApp.getAppContext().getContentResolver().query(Preferences.SMS_STATUS_URI_INBOX, projection, where, whereArgsAll, "date DESC");
        // A null cursor leaves both maps empty, so nothing is written.
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    String contact = Utils.StripPhoneNumber(cursor.getString(cursor.getColumnIndex(projection[0])));
                    if (phoneLastRead.containsKey(contact) == false) {
                        long date = cursor.getLong(cursor.getColumnIndex(projection[1]));
                        int id = cursor.getInt(cursor.getColumnIndex(projection[2]));

                        phoneLastRead.put(contact, date);
                        lastReadIds.put(contact, id);
                    }
                }
            }
            cursor.close();
        }

        DatabaseHelper helper = new DatabaseHelper(EJApp.getAppContext());

        //Store the last read message per address
        for (Map.Entry<String, Long> entry : phoneLastRead.entrySet()) {
            // lastReadIds has a key for every key of phoneLastRead, since both are filled
            // together.
            helper.updatePhoneLastRead(entry.getKey(), entry.getValue(), lastReadIds.get(entry.getKey()));
        }
    }

    /**
     * With messenger disabled nothing happens. An unfinished sender is asked to ReRun and no new
     * task is made; otherwise, after a 100 ms pause, a new sender starts on senderExecutor on API
     * 11+, so those sends run one at a time.
     */
    public static void TrySendMessage() {
        if (PreferenceStorage.GetEnableMessenger(EJApp.getAppContext())) {
            if (messengerSendSynchronizer != null && messengerSendSynchronizer.getStatus() != AsyncTask.Status.FINISHED) {
                //Just reset that the message is here
                messengerSendSynchronizer.ReRun();
            } else {
                //Sleep a little to avoid an overloading queue
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                    messengerSendSynchronizer = (MessengerSendSynchronizer) new MessengerSendSynchronizer()
                            .executeOnExecutor(senderExecutor, EJApp.getAppContext());
                } else {
                    messengerSendSynchronizer = (MessengerSendSynchronizer) new MessengerSendSynchronizer()
                            .execute(EJApp.getAppContext());
                }
            }
        }
    }

    /**
     * Shuts down the main SynchronizeTimerTask as well as all additional executors
     */
    public static void KillThreads() {
        //Try to stop all of the running threads
        executor.shutdownNow();
        // shutdownNow interrupts the running pass and drops queued ones. A new executor on the same
        // queue takes its place so later ScheduleRun calls still work and GetExecutorQueue counts them.
        executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, executorQueue);

        // Only unfinished tasks are cancelled, with interruption of a running task allowed.
        if (contactSynchronizer != null &&
                contactSynchronizer.getStatus() != AsyncTask.Status.FINISHED) {
            contactSynchronizer.cancel(true);
        }

        if (smsSynchronizer != null &&
                smsSynchronizer.getStatus() != AsyncTask.Status.FINISHED) {
            smsSynchronizer.cancel(true);
        }

        if (smsOldMessageSynchronizer != null &&
                smsOldMessageSynchronizer.getStatus() != AsyncTask.Status.FINISHED) {
            smsOldMessageSynchronizer.cancel(true);
        }

        if (messengerSendSynchronizer != null &&
                messengerSendSynchronizer.getStatus() != AsyncTask.Status.FINISHED) {
            messengerSendSynchronizer.cancel(true);
        }
    }
    
    public static int GetExecutorQueue()
    {
    	// Counts only passes waiting in the queue, not the one running.
    	return executorQueue.size();
    }
}
