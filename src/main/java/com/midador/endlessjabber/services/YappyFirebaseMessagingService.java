/*
 * Receives push messages and turns each payload into a device action, such as sending SMS,
 * changing sync settings, posting status to the server or showing a notification.
 * onMessageReceived first runs the ServiceManager check. For a non-empty payload it then waits on
 * a static AtomicBoolean so that payloads in this path are handled one at a time, and passes the
 * "message" value to ParseGCMRequest. ParseGCMRequest splits the pipe-delimited string, skips ids
 * the static GCMQueue already reports, drops the id and dispatches on the command word. Static
 * state is shared across calls: the battery throttle timestamp and the billing binding fields.
 */
package com.midador.endlessjabber.services;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;

import com.android.vending.billing.IInAppBillingService;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.midador.endlessjabber.DatabaseHelper;
import com.midador.endlessjabber.EJApp;
import com.midador.endlessjabber.PreferenceStorage;
import com.midador.endlessjabber.R;
import com.midador.endlessjabber.ServerCommunicator;
import com.midador.endlessjabber.Utils;
import com.midador.endlessjabber.WakeLockHolder;
import com.midador.endlessjabber.dto.BatteryStatus;
import com.midador.endlessjabber.dto.ReadStatus;
import com.midador.endlessjabber.library.YappyLogger;
import com.midador.endlessjabber.messaging.MessageFacade;
import com.midador.endlessjabber.signalR.JabberMode;
import com.midador.endlessjabber.synchronizers.SendQueueSynchronizer;
import com.midador.endlessjabber.synchronizers.Synchronizer;
import com.midador.yappy.activities.IntroActivity;
import com.midador.yappy.activities.SetupActivity;
import com.midador.yappy.adapters.ConversationAdapter;
import com.midador.yappy.messenger.MessengerFacade;
import com.midador.yappy.services.YappyNotificationListener;
import com.midador.yappy.utilities.GCMQueue;
import com.midador.yappy.utilities.WifiTester;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class YappyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "YappyFirebaseMessagingService";

    /**
     * Wall-clock millis of the last battery report posted by GETBATTERY; -1 means none has been
     * sent yet, which disables the one-minute throttle.
     */
    private static long LastGetBattery = -1;
    /**
     * Whether the latest bindService for RESENDBILLINGINFO succeeded; the connection callback
     * reads it to decide whether to unbind.
     */
    private static boolean isBound;
    /**
     * Acts as a spin lock: onMessageReceived wins it with compareAndSet before parsing and clears
     * it afterwards, so payloads that arrive together are handled one by one.
     */
    private static final AtomicBoolean isRunning = new AtomicBoolean(false);
    /**
     * Checked with each request id so repeats can be skipped; ParseGCMRequest calls only hasItem
     * on it.
     */
    private static GCMQueue myQueue = new GCMQueue();

    /**
     * Billing interface obtained in onServiceConnected and set back to null once purchases have
     * been posted or the service disconnects.
     */
    private static IInAppBillingService mService;
    /**
     * Connection for a pending RESENDBILLINGINFO request; ParseGCMRequest polls until this becomes
     * null, which the callback does when it finishes and which happens at once when binding fails.
     */
    private static ServiceConnection mServiceConn;






    @Override
    public void onMessageReceived(RemoteMessage message) {

        Map<String, String> data = message.getData();

        // Runs for every push, including ones with no data, before any lock is taken.
        ServiceManager.checkSynchronizationServices(getApplicationContext(), false);

        // Empty payloads stop here and never touch the lock.
        if (!data.isEmpty()){
            YappyLogger.i(TAG, "GCM data received: "  + data.toString());

            // Polls every 100 ms until it wins the flag; an interrupt is only printed and the loop
            // keeps trying, so this waits until the current holder clears the flag.
            while (!isRunning.compareAndSet(false, true)){
                try {
                    Thread.sleep(100);
                }catch(InterruptedException ie){
                    ie.printStackTrace();
                }
            }

            // Only the message key is parsed; a payload without it takes and releases the lock
            // with no other effect.
            if(data.containsKey("message")) {
                try {
                    String gcmMessage = data.get("message");
                    String gcmTime = null;

                    if(data.containsKey("time")){
                        // Keeps only the second space-separated piece: for 'a b' gcmTime is 'b',
                        // and with no space it stays null.
                        String gcmTimes[] = data.get("time").split(" ");
                        if(gcmTimes.length > 1){
                            gcmTime = gcmTimes[1];
                        }
                    }

                    ParseGCMRequest(gcmMessage, getApplicationContext(), gcmTime);

                }catch(Exception e){
                    // Any exception ends here, including index errors from commands sent without
                    // their arguments and the InterruptedException ParseGCMRequest declares, so
                    // the flag below is still cleared.
                    YappyLogger.e(TAG, "Error decoding GCM message: " + data.get("message"), e);
                }
            }

            isRunning.set(false);
        }

    }

    /**
     * A rotated push token is sent to the server at once, off the main thread.
     */
    @Override
    public void onNewToken(String token) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                new FirebaseInstanceIDService().UpdateIfNeeded(true);
            }
        }).start();
    }

    /**
     * Handles one command string of the form id|COMMAND|arg..., using ctx for preferences, system
     * services and starting activities. Commands not matched below do nothing. A command whose
     * argument is missing or malformed throws out of this method. It can block: SENDSMS and
     * SENDSMSPICKUP sleep for a second, and RESENDBILLINGINFO waits for the billing callback.
     */
    public static void ParseGCMRequest(String gcmMessage, Context ctx, String gcmTime) throws InterruptedException {
        // Messenger commands are honored on tablets even when the messenger preference is off.
        boolean enableMessenger = (PreferenceStorage.GetIsTablet(ctx) || PreferenceStorage.GetEnableMessenger(ctx));
        // String.split drops trailing empty pieces, so '||' yields an empty array and 'a||' yields
        // just ['a'].
        String packBits[] = gcmMessage.split("\\|");

        for(int i = 0; i < packBits.length; i++){
            // A nul character inside a field stands for a literal pipe and is restored after the
            // split; a nul between a and b in a field gives the text 'a|b'.
            packBits[i] = packBits[i].replace('\0','|');
        }

        // get the ID
        if(packBits.length == 0){
            return;
        }else{
            // The first field is a request id; if the queue already reports it, the whole request
            // is ignored.
            if(myQueue.hasItem(packBits[0])){
                YappyLogger.i(TAG, "Skipping SignalR/GCM request due to duplicate");
                return;
            }
        }

        // Shifts the remaining fields down so packBits[0] is the command and later indexes are its
        // arguments: ['7','PING'] becomes ['PING'].
        String newPackBits[] = new String[packBits.length - 1];
        for(int i = 1; i < packBits.length; i++){
            newPackBits[i - 1] = packBits[i];
        }

        packBits = newPackBits; // drop the id

        // A request that holds only an id has no command.
        if(packBits.length == 0){
            return;
        }

        // Commands are matched exactly and case-sensitively; each branch reads its arguments by
        // position and throws ArrayIndexOutOfBoundsException if the sender left one out.
        if(packBits[0].compareTo("SENDSMS") == 0){
            YappyLogger.i(TAG, "Received GCM to send SMS: " + packBits[1] + "-" + packBits[2]);
            MessageFacade.SendSMS(ctx, packBits[1], packBits[2]);

            // The one-second pause happens while onMessageReceived still holds its flag, so the
            // next push waits at least that long behind a send.
            Thread.sleep(1000);

        }else if(packBits[0].compareTo("JABBERON") == 0) {
            YappyLogger.i(TAG, "Received GCM to turn on Yap mode");
            PreferenceStorage.SaveJabberMode(ctx, true);
            // Saves the mode before running the service check, this time passing true rather than
            // the false used in onMessageReceived.
            ServiceManager.checkSynchronizationServices(ctx, true);
        }else if(packBits[0].compareTo("JABBEROFF") == 0) {
            YappyLogger.i(TAG, "Received GCM to turn off Yap mode");
            PreferenceStorage.SaveJabberMode(ctx, false);
            // Turning the mode off stops it directly and then schedules a normal sync run.
            JabberMode.Kill(ctx);
            Synchronizer.ScheduleRun();
        }else if(packBits[0].compareTo("UNLINK") == 0){
            YappyLogger.i(TAG, "Received GCM to send unlink:");
            Utils.Unlink(ctx, packBits[1], true);

        }else if(packBits[0].compareTo("REVERIFY") == 0){

            YappyLogger.i(TAG, "Received GCM to re-verify:");

            Intent resultIntent = new Intent(ctx, IntroActivity.class);
            // NEW_TASK is needed to start an activity from a non-activity context; CLEAR_TOP
            // removes activities above an existing IntroActivity.
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

            PendingIntent resultPendingIntent = PendingIntent.getActivity(ctx, 0, resultIntent, PendingIntent.FLAG_ONE_SHOT);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx);

            mBuilder.setContentTitle("Yappy");
            mBuilder.setContentText(packBits[1]);
            mBuilder.setContentIntent(resultPendingIntent);
            mBuilder.setSmallIcon(R.drawable.ic_launcher);
            mBuilder.setAutoCancel(true);
            mBuilder.setChannelId("Yappy_Channel");
            mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);

            Notification mNotification = mBuilder.build();

            NotificationManager mNotificationManager = (NotificationManager)
                    ctx.getSystemService(Context.NOTIFICATION_SERVICE);

            // Each notification kind here has its own fixed id, so a repeated push replaces the
            // earlier notification instead of adding another.
            int notificationId = 31;

            // Builds the notification and issues it.
            mNotificationManager.notify(notificationId, mNotification);

            // The phone is marked unverified as soon as the notice is posted, whatever the user
            // then does with it.
            PreferenceStorage.SavePhoneVerified(ctx, false);

        }else if(packBits[0].compareTo("NOTIFICATIONENABLE") == 0){
            YappyLogger.i(TAG, "Received GCM to ensure notifications access is on:");
            // Below API 16 nothing is shown and only a log line is written.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                if (!Utils.isNotificationsEnabled(ctx)) {
                    // Tapping the notification opens the system notification-listener settings
                    // screen.
                    Intent resultIntent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);

                    PendingIntent resultPendingIntent = PendingIntent.getActivity(ctx, 0, resultIntent, PendingIntent.FLAG_ONE_SHOT);

                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx);

                    mBuilder.setContentTitle("Yappy");
                    mBuilder.setContentText("Please enable notificaiton access for Yappy");
                    mBuilder.setContentIntent(resultPendingIntent);
                    mBuilder.setSmallIcon(R.drawable.ic_launcher);
                    mBuilder.setAutoCancel(true);
                    mBuilder.setChannelId("Yappy_Channel");
                    mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);

                    Notification mNotification = mBuilder.build();

                    NotificationManager mNotificationManager = (NotificationManager)
                            ctx.getSystemService(Context.NOTIFICATION_SERVICE);

                    int notificationId = 32;

                    // Builds the notification and issues it.
                    mNotificationManager.notify(notificationId, mNotification);

                }else{
                    YappyLogger.i(TAG, "Notifications access already enabled");
                }
            }else{
                YappyLogger.i(TAG, "Notifications access not needed, OS too old");
            }

        }else if(packBits[0].compareTo("SENDSMSPICKUP") == 0){
            YappyLogger.i(TAG, "Received GCM to send SMS with pickup: " + packBits[1] + "-" + packBits[2]);

            // Arguments go in the reverse order of the SENDSMS branch: packBits[2] first, then
            // packBits[1].
            MessageFacade.SendMessageWithPickup(ctx, packBits[2], packBits[1]);

            Thread.sleep(1000);
        }else if (packBits[0].compareTo("UPGRADE") == 0) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("showPurchase", true);
            Intent resultIntent = new Intent(ctx, SetupActivity.class);
            resultIntent.putExtras(bundle);
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

            PendingIntent resultPendingIntent = PendingIntent.getActivity(ctx, 0, resultIntent, PendingIntent.FLAG_ONE_SHOT);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx);

            mBuilder.setContentTitle("Yappy");
            mBuilder.setContentText(packBits[1]);
            mBuilder.setContentIntent(resultPendingIntent);
            mBuilder.setSmallIcon(R.drawable.ic_launcher);
            mBuilder.setAutoCancel(true);
            mBuilder.setChannelId("Yappy_Channel");
            mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);

            Notification mNotification = mBuilder.build();

            NotificationManager mNotificationManager = (NotificationManager)
                    ctx.getSystemService(Context.NOTIFICATION_SERVICE);

            int notificationId = 30;

            // Builds the notification and issues it.
            mNotificationManager.notify(notificationId, mNotification);

        }else if(packBits[0].compareTo("ISPRO") == 0){
            YappyLogger.i(TAG, "Received GCM to IsPro: " + packBits[1]);
            // Boolean.parseBoolean returns true only for 'true' in any letter case; any other text
            // saves false.
            PreferenceStorage.SaveIsPro(ctx, Boolean.parseBoolean(packBits[1]));
        }else if(packBits[0].compareTo("PICKUPQUEUE") == 0){
            YappyLogger.i(TAG, "Received GCM to PICKUPQUEUE ");
            SendQueueSynchronizer sqs = new SendQueueSynchronizer(true);
            sqs.execute(ctx);
        }else if (packBits[0].compareTo("FORCESYNC") == 0){
            YappyLogger.i(TAG, "Received GCM to synchronize");
            // Clears the stored first and last message dates and marks old-history sync as
            // requested but not complete before a run is scheduled.
            PreferenceStorage.SaveLastMessageDate(ctx, -1);
            PreferenceStorage.SaveFirstMessageDate(ctx, -1);
            PreferenceStorage.SaveSyncOld(ctx, true);
            PreferenceStorage.SaveSyncOldComplete(ctx, false);
            Synchronizer.ScheduleRun();
        }else if (packBits[0].compareTo("GETBATTERY") == 0){
            // Example: after a report at time T, a request at T+30 s returns early and one at T+61
            // s is sent.
            YappyLogger.i(TAG, "Received GCM to send battery");

            // send at most one battery report per minute
            if(LastGetBattery != -1 && (System.currentTimeMillis() - LastGetBattery) < 60000) {
                YappyLogger.i(TAG, "Not sending battery, too soon");
                return;
            }


            // Passing a null receiver returns the last sticky battery broadcast without
            // registering anything.
            Intent intent = ctx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == BatteryManager.BATTERY_STATUS_FULL;

            // level is a fraction, not a percent: EXTRA_LEVEL 45 with EXTRA_SCALE 100 gives 0.45.
            float level = (float)intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) /
                    intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

            ServerCommunicator sc = new ServerCommunicator(ctx);
            sc.PostBatteryStatus(new BatteryStatus(isCharging, System.currentTimeMillis(), level));

            LastGetBattery = System.currentTimeMillis();

        }else if (packBits[0].compareTo("FORCESYNCCONTACT") == 0){
            YappyLogger.i(TAG, "Received GCM to synchronize contacts");
            PreferenceStorage.SaveContactSyncDate(ctx, -1);
            Synchronizer.ScheduleRun();
        }else if(packBits[0].compareTo("MESSAGEUSER") == 0){
            YappyLogger.i(TAG, "Received notification to message user");

            com.midador.yappy.utilities.NotificationManager.createAndroidNotification(ctx, packBits[1]);

        }else if(packBits[0].compareTo("DISMISSNOTIFICATION") == 0){
            YappyLogger.i(TAG, "Received notification to dismiss notificaton");

            // After the nul-to-pipe step, '^' serves as a second escape for '|' in these
            // notification keys: 'a^b' becomes 'a|b'.
            YappyNotificationListener.ClearNotifications(packBits[1].replace('^','|'));

        }else if(packBits[0].compareTo("EXECUTENOTIFICATION") == 0){
            YappyLogger.i(TAG, "Received notification to execute notificaton");

            // packBits[2] must parse as an int; non-numeric text throws NumberFormatException,
            // which reaches the catch in onMessageReceived.
            YappyNotificationListener.ExecuteNotificationAction(packBits[1].replace('^','|'), Integer.parseInt(packBits[2]));

        }else if(packBits[0].compareTo("UPDATEREAD") == 0){
            YappyLogger.i(TAG, "Received notification to update read");

            // Field 2 is the read time in millis and field 1 the contact, the reverse of their
            // order in the message.
            ReadStatus rs = new ReadStatus(Long.parseLong(packBits[2]), packBits[1], 0);
            YappyLogger.i(TAG, "Updated " + Utils.UpdateReadStatus(ctx, rs) + " messages");

            new DatabaseHelper(ctx).updateLastRead(rs.getContact(), rs.getTime());


            // Only recent reads clear notifications: a read time more than 60 seconds old still
            // updates storage but leaves notifications alone. The clear needs API 18, and any
            // exception from it is logged, not thrown.
            if(rs.getTime() >= (new Date().getTime() - 60000)){
                try {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        YappyNotificationListener.ClearSMSNotifications(rs.getTime());
                    }
                }catch(Exception e){
                    YappyLogger.e(TAG, e);
                }
            }

        }else if(packBits[0].compareTo("DELETESMSMESSAGE") == 0){
            YappyLogger.i(TAG, "Received notification to delete SMS");

            // The id must parse as an int; the logged count is whatever DeleteSMS returns.
            YappyLogger.i(TAG, "deleted " + Utils.DeleteSMS(ctx, Integer.parseInt(packBits[1])) + " messages");

        }else if(packBits[0].compareTo("DELETEMMSMESSAGE") == 0){
            YappyLogger.i(TAG, "Received notification to delete MMS");

            YappyLogger.i(TAG, "deleted " + Utils.DeleteMMS(ctx, Integer.parseInt(packBits[1])) + " messages");

        }else if(packBits[0].compareTo("DELETETHREAD") == 0){
            YappyLogger.i(TAG, "Received notification to delete thread");
            // Unlike the SMS and MMS branches, the thread id is passed on as the raw string.
            YappyLogger.i(TAG, "deleted " + Utils.DeleteThread(ctx, packBits[1]) + " messages");

        }else if(packBits[0].compareTo("PING") == 0){
            YappyLogger.i(TAG, "Received notification to ping");
            Synchronizer.ScheduleRun();

            ServerCommunicator sc = new ServerCommunicator(ctx);
            sc.Ping(PreferenceStorage.GetToken(ctx));

        }else if(packBits[0].compareTo("GCMPING") == 0){
            YappyLogger.i(TAG, "Received GCM Ping");

            // Only reports to WifiTester that a reply arrived; no sync or server call is made.
            WifiTester.ReceivedReply();


        }else if(packBits[0].compareTo("UPDATETIMEZONE") == 0){
            YappyLogger.i(TAG, "Received notification to update timezone");
            ServerCommunicator sc = new ServerCommunicator(ctx);
            sc.PostTimezoneOffset();
        }else if(packBits[0].compareTo("UPDATELOCALE") == 0){
            YappyLogger.i(TAG, "Received notification to update locale");
            ServerCommunicator sc = new ServerCommunicator(ctx);
            sc.PostLocale(PreferenceStorage.GetToken(ctx));
        }else if(packBits[0].compareTo("UPDATE") == 0){
            YappyLogger.i(TAG, "Received notification to update");
            com.midador.yappy.utilities.NotificationManager.createUpdateNotification(ctx, packBits[1]);

        }else if(packBits[0].compareTo("CALL") == 0){
            String number = packBits[1];

            YappyLogger.i(TAG, "Received command to call:" + number);

            Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("tel:" + number));
            // Without CALL_PHONE granted, the request is dropped silently; starting ACTION_CALL
            // without that permission would throw a SecurityException.
            if (ActivityCompat.checkSelfPermission(ctx, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                ctx.startActivity(intent);
            }

        }else if (packBits[0].compareTo("RESENDBILLINGINFO") == 0){
            YappyLogger.i(TAG, "Received notification to resend billing info");

            // Resets the shared flag for this request; the connection object below reads it when
            // it finishes.
            isBound = false;
            mServiceConn = new ServiceConnection() {
                @Override
                public void onServiceDisconnected(ComponentName name) {
                    mService = null;
                }

                @Override
                public void onServiceConnected(ComponentName name,
                                               IBinder service) {
                    // ServiceConnection callbacks arrive on the main thread, while ParseGCMRequest
                    // keeps polling below.
                    mService = IInAppBillingService.Stub.asInterface(service);
                    try {

                        Bundle ownedItems = mService.getPurchases(3, ctx.getPackageName(), "subs", null);
                        int response = ownedItems.getInt("RESPONSE_CODE");
                        // Only a zero response code leads to posting; the purchase list is read
                        // only in that case.
                        if (response == 0) {
                            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");


                            for (int i = 0; i < purchaseDataList.size(); ++i) {
                                String purchaseData = purchaseDataList.get(i);
                                // Each purchase string is posted separately, together with the
                                // stored token.
                                ServerCommunicator sc = new ServerCommunicator(ctx);
                                sc.PostPurchaseInfo(PreferenceStorage.GetToken(ctx), purchaseData );
                            }

                            // if continuationToken != null, call getPurchases again
                            // and pass in the token to retrieve more items
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }

                    // Also reached after a RemoteException, since that is caught above; unbinds
                    // only when bindService reported success, then nulls mServiceConn, which ends
                    // the wait loop in ParseGCMRequest.
                    if(isBound) {
                        ctx.unbindService(mServiceConn);
                    }
                    mService = null;
                    mServiceConn = null;
                }
            };

            Intent serviceIntent =
                    com.midador.yappy.utilities.Utils.getExplicitIapIntent(ctx);
            // BIND_AUTO_CREATE starts the billing service if needed; bindService returns false
            // when nothing can be bound.
            isBound = ctx.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);

            // no connection callback will come if binding failed
            if(!isBound){
                mServiceConn = null;
            }

            // Blocks this call, and the payload flag held by onMessageReceived, until the
            // connection callback finishes and clears mServiceConn.
            while(mServiceConn != null){
                Thread.sleep(500);
            }

        }else if(packBits[0].compareTo("DEVICELISTCHANGE") == 0){

            // The early returns in the messenger branches release the wake lock before leaving.
            if(!enableMessenger){
                YappyLogger.i(TAG, "Skipping Device update GCM, messenger is OFF");
                WakeLockHolder.Release();
                return;
            }

            YappyLogger.i(TAG, "Received device list change");

            MessengerFacade.RefreshAccounts(ctx);
        }else if(packBits[0].compareTo("CONVERSATIONUPDATE") == 0){

            if(!enableMessenger){
                YappyLogger.i(TAG, "Skipping Device update GCM, messenger is OFF");
                WakeLockHolder.Release();
                return;
            }

            // skip when auto sync is off and the app is not visible
            if(!(PreferenceStorage.GetMessengerAutoSync(EJApp.getAppContext())) && !(EJApp.isIsVisible())){
                WakeLockHolder.Release();
                return;
            }

            // Field 1 is the device and field 2 a comma-separated list of conversation ids; any
            // other field count does nothing.
            if(packBits.length == 3) {
                YappyLogger.i(TAG, "Received notification to update conversation thread " + packBits[2] + " for device " + packBits[1]);

                ArrayList<String> present = new ArrayList<>();
                ArrayList<String> missing = new ArrayList<>();

                ConversationAdapter ca = ConversationAdapter.getInstance();

                // Example: for device d and ids 'a,b', where the adapter already holds only a,
                // present is [a] and missing is [b].
                String altIds[] = packBits[2].split(",");
                for(String altId : altIds){
                    if(ca.hasConversation(packBits[1], altId)){
                        present.add(altId);
                    }else{
                        missing.add(altId);
                    }
                }

                MessengerFacade.RefreshConversations(packBits[1], present, missing);
            }

        }
    }
}
