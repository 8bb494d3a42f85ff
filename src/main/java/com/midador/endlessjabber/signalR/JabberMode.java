package com.midador.endlessjabber.signalR;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import com.midador.endlessjabber.EJApp;
import com.midador.endlessjabber.PreferenceStorage;
import com.midador.endlessjabber.R;
import com.midador.endlessjabber.library.YappyLogger;
import com.midador.endlessjabber.receivers.ConnectivityMonitor;
import com.midador.endlessjabber.services.YappyFirebaseMessagingService;
import com.midador.endlessjabber.widgets.EndlessJabberWidget;
import com.midador.yappy.services.NotificationService;

import java.util.concurrent.atomic.AtomicBoolean;

import com.github.signalr4j.client.Action;
import com.github.signalr4j.client.ConnectionState;
import com.github.signalr4j.client.ErrorCallback;
import com.github.signalr4j.client.Platform;
import com.github.signalr4j.client.http.android.AndroidPlatformComponent;
import com.github.signalr4j.client.hubs.HubProxy;

/**
 * Static controller that opens or tears down the persistent hub connection according to the
 * JabberMode preference, and holds a partial wake lock while it is on.
 */
public class JabberMode {

    private static final String TAG = "YapMode";
    private static PowerManager.WakeLock wl;

    /**
     * isConnecting blocks overlapping connection attempts. It is reset on each way an attempt
     * ends: already connected, error, success, or Kill.
     */
    public static final AtomicBoolean isConnecting = new AtomicBoolean(false);
    public static final AtomicBoolean isLoaded = new AtomicBoolean(false);

    public static void DoWork(final Context context)
    {
        // Runs once per process. The Android platform component must be loaded before any SignalR
        // connection is created.
        if(isLoaded.compareAndSet(false, true)){
            Platform.loadPlatformComponent(new AndroidPlatformComponent());

            CreateOrHideNotification();
        }


        // try to connect if enabled
        if(PreferenceStorage.GetJabberMode(context)){
            // Only the first caller proceeds. Later callers return at once while an attempt is in
            // flight.
            if(!isConnecting.compareAndSet(false, true)){
                YappyLogger.d(TAG, "We are still connecting, exit YapMode connector");
                return;
            }

            //
            // Check if a connection already exists and is not disconnected
            //
            if(HubConnectionFactory.getInstance().getHubConnection() != null &&
               HubConnectionFactory.getInstance().getHubConnection().getState() != ConnectionState.Disconnected){
                YappyLogger.d(TAG, "Already establishing connection / is connected");
                isConnecting.set(false);
                return;
            }

            YappyLogger.d(TAG, "Connecting via YapMode");

            // The widget receives "C" when an attempt starts, "E" on error and "D" on success.
            BroadcastWidgetUpdate(context, "C");

            // clean up
            Kill(context);

            // Kill above acts only when the mode is off, so on this path it changes nothing. The
            // lock is created once and not reference counted, so the single release() in Kill
            // frees it however often DoWork ran. acquire() has no timeout.
            if(wl == null){
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                        "EJ");
                wl.setReferenceCounted(false);
                wl.acquire();
            }

            HubConnectionFactory.getInstance().connect(

                    // The system property endlessjabber.server points the login elsewhere (the stand-in).
                    System.getProperty("endlessjabber.server", "https://api.chatservice.example"),
                    PreferenceStorage.GetToken(context),
                    new ErrorCallback() {
                        @Override
                        public void onError(Throwable error) {

                            YappyLogger.e(TAG, "SignalR error " + error.getMessage());
                            BroadcastWidgetUpdate(context, "E");

                            // This only tears down if the mode was switched off meanwhile.
                            // Clearing the flag lets the next DoWork retry.
                            Kill(context);
                            isConnecting.set(false);

                        }

                    },

                    new Action<Void>() {
                        @Override
                        public void run(Void aVoid) throws Exception {

                            // Cleared first, so a later DoWork can check the connection state even
                            // if the setup below throws.
                            isConnecting.set(false);

                            final HubProxy hub = HubConnectionFactory.getInstance().getHub();

                            BroadcastWidgetUpdate(context, "D");

                            // Registers this device using the same token that was used for login.
                            hub.invoke("SetDeviceByToken", PreferenceStorage.GetToken(context));

                            // Server calls are matched to this object's methods by name, so
                            // GCMReplicate must keep its name even though nothing in the app calls
                            // it. Parse errors are logged and swallowed, so one bad payload does
                            // not end the subscription.
                            hub.subscribe(new Object() {
                                @SuppressWarnings("unused")
                                public void GCMReplicate(String target, String payload) {

                                    YappyLogger.d(TAG, "Received signalR to replicate GCM command");

                                    try {
                                        YappyFirebaseMessagingService.ParseGCMRequest(target, EJApp.getAppContext(), payload);
                                    } catch (Exception e) {
                                        YappyLogger.e(TAG, e);
                                    }

                                }
                            });

                            JabberMode.CreateOrHideNotification();

                        }
                    });
        }
        else {
            Kill(context);
        }
    }

    /**
     * Tears down only when the mode preference is off. Errors from disconnect are ignored so the
     * flag, the notification and the wake lock are still reset.
     */
    public static void Kill(Context context){

        if(!PreferenceStorage.GetJabberMode(context)){
            try{
               HubConnectionFactory.getInstance().disconnect();
            }catch(Exception e){}

            isConnecting.set(false);
            CreateOrHideNotification();

            if(wl != null){
                wl.release();
                wl = null;
            }

        }


    }


    /**
     * Posts notification 60000 when both the mode and the persist preference are on, and cancels
     * it when either is off. The widget is refreshed in every case.
     */
    private static void CreateOrHideNotification(){

        if(PreferenceStorage.GetJabberMode(EJApp.getAppContext()) && PreferenceStorage.GetJabberModePersistNotifications(EJApp.getAppContext())){

            // The notification is hidden when AutoYappyWiFi and the hide preference are both on
            // and wifi is either on or bad. In that case the notification is neither posted nor
            // cancelled, so one already showing stays.
            if(!((PreferenceStorage.GetAutoYappyWiFi(EJApp.getAppContext()) && ConnectivityMonitor.isBadWifi && PreferenceStorage.GetAutoYappyHideNotification(EJApp.getAppContext())) ||
                 (PreferenceStorage.GetAutoYappyWiFi(EJApp.getAppContext()) && ConnectivityMonitor.wifiOn && PreferenceStorage.GetAutoYappyHideNotification(EJApp.getAppContext())))
                    ) {

                NotificationCompat.Builder builder = new NotificationCompat.Builder(EJApp.getAppContext());

                builder.setContentTitle("YapMode");
                builder.setSmallIcon(R.drawable.ic_notification);
                builder.setAutoCancel(true);
                builder.setLights(Color.GREEN, 2000, 2000);
                builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);

                builder.setContentText("Yap Mode is active");

                Intent yappyModeOffintent = new Intent(EJApp.getAppContext(), NotificationService.class);
                yappyModeOffintent.putExtra("TurnOffYapMode", true);

                PendingIntent yappyModeOffpendingIntent = PendingIntent.getService(EJApp.getAppContext(), 60000, yappyModeOffintent, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.addAction(R.drawable.ic_close, "Turn off", yappyModeOffpendingIntent);


                Intent gotItIntent = new Intent(EJApp.getAppContext(), NotificationService.class);
                gotItIntent.putExtra("TurnOffYapNotification", true);

                PendingIntent gotItPendingIntent = PendingIntent.getService(EJApp.getAppContext(), 60001, gotItIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.addAction(R.drawable.ic_cab_done_holo_dark, "Got it", gotItPendingIntent);

                NotificationManager notificationManager = (NotificationManager) EJApp.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(NotificationService.YAP_MODE_NOTIFICATION_ID, builder.build());

                YappyLogger.i(TAG, "Notification of service in YapMode sent");
            }


        } else {
            NotificationManager notificationManager = (NotificationManager) EJApp.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(NotificationService.YAP_MODE_NOTIFICATION_ID);
        }

        BroadcastWidgetUpdate(EJApp.getAppContext(), null);

    }

    /**
     * Targets every placed instance of the widget. The EJSTATE extra is added only for a non-null
     * state.
     */
    private static void BroadcastWidgetUpdate(Context context, String state){
        Intent updateWidget = new Intent(context, EndlessJabberWidget.class);
        updateWidget.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        updateWidget.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, EndlessJabberWidget.class)));

        if(state != null)
            updateWidget.putExtra("EJSTATE", state);

        context.sendBroadcast(updateWidget);

    }
}
