/*
 * Tracks network and Wi-Fi state, tells subscribers about the result, and reacts to Wi-Fi and
 * reconnect changes. Each broadcast calls Run, which reads the active network and then updates the
 * shared static flags. A Wi-Fi test is sent when Wi-Fi comes up, and jabber mode can be switched
 * off when that Wi-Fi drops. Run then queues a callback on the handler for every subscriber.
 * Finally, it refreshes the messenger conversation list if the device has just reconnected.
 */
package com.midador.endlessjabber.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import com.midador.endlessjabber.EJApp;
import com.midador.endlessjabber.PreferenceStorage;
import com.midador.endlessjabber.library.YappyLogger;
import com.midador.endlessjabber.signalR.JabberMode;
import com.midador.yappy.messenger.MessengerFacade;
import com.midador.yappy.utilities.WifiTester;

import java.util.ArrayList;

public class ConnectivityMonitor extends BroadcastReceiver{
    /**
     * Starts true and is overwritten on every Run.
     */
    public static boolean isConnected = true;

    private static ArrayList<IConnectivityListener> subscribers = new ArrayList<IConnectivityListener>();
    /**
     * Set true as soon as a Wi-Fi test is sent, and cleared only when Wi-Fi reads DISCONNECTED;
     * this blocks repeat tests while the same Wi-Fi stays up.
     */
    public static Boolean isBadWifi = false;
    public static Boolean wifiOn = false;
    /**
     * Created without a looper argument, so callbacks run on the looper of the thread that first
     * loads this class.
     */
    private static Handler handler = new Handler();

    /**
     * Holds the previous isConnected value; it starts true, so the first Run never counts as a
     * reconnect.
     */
    private static Boolean lastIsConnected = true;

    public static void Run(){
        ConnectivityManager conn = (ConnectivityManager) EJApp.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = conn.getActiveNetworkInfo();
        isConnected = (network != null) && network.isConnectedOrConnecting();

        // Cleared on every run; only a CONNECTED Wi-Fi reading below sets it again.
        wifiOn = false;

        // With no network up, the Wi-Fi state is still read once a test was sent, so the loss of
        // that Wi-Fi reaches the DISCONNECTED branch below.
        if(isConnected || isBadWifi) {
            NetworkInfo wifi = conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (wifi != null && wifi.getState() == NetworkInfo.State.CONNECTED){
                wifiOn = true;
                if(!isBadWifi){
                    // Example: Wi-Fi comes up while isBadWifi is false, so one test is sent and
                    // the flag is set; later broadcasts with Wi-Fi still connected send nothing.
                    WifiTester.SendTest();
                    isBadWifi = true;
                }
            }
            else if (wifi != null && wifi.getState() == NetworkInfo.State.DISCONNECTED){
                // Jabber mode is turned off only when a test is pending and both the jabber-mode
                // and auto-Wi-Fi preferences are on; the flag is cleared either way.
                if(isBadWifi && PreferenceStorage.GetJabberMode(EJApp.getAppContext()) && PreferenceStorage.GetAutoYappyWiFi(EJApp.getAppContext()))
                {
                    PreferenceStorage.SaveJabberMode(EJApp.getAppContext(), false);
                    JabberMode.DoWork(EJApp.getAppContext());
                }
                isBadWifi = false;
            }
        }

        synchronized(subscribers) {
            if(subscribers.size() > 0) {
                for (int i = 0; i < subscribers.size(); i++) {
                    final IConnectivityListener subscriber = subscribers.get(i);
                    // Subscribers are called through the handler, not inline. isConnected is read
                    // when each posted task runs, and one that unsubscribed meanwhile is skipped.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            synchronized(subscribers) {
                                if(!subscribers.contains(subscriber)) return;
                            }
                            subscriber.ConnectivityChanged(isConnected);
                        }
                    });
                }
            }
        }

        // Acts only on a change from false to true: if the last value was false and the new one is
        // true, with auto-sync and messenger enabled, the list is refreshed once.
        if(isConnected && !lastIsConnected && PreferenceStorage.GetMessengerAutoSync(EJApp.getAppContext()) && PreferenceStorage.GetEnableMessenger(EJApp.getAppContext())) {
            MessengerFacade.RefreshConversationList();
            YappyLogger.i("ConnectivityMonitor", "Refreshing conversation list due to connectivity change");
        }
        lastIsConnected = isConnected;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent's contents are ignored; Run reads all state again from the connectivity
        // service.
        Run();
    }

    /**
     * There is no duplicate check: a listener added twice is called twice per Run, and one
     * UnSubscribe removes only one copy.
     */
    public static void Subscribe(IConnectivityListener me){
        synchronized(subscribers) {
            subscribers.add(me);
        }
    }
    public static void UnSubscribe(IConnectivityListener me){
        synchronized(subscribers) {
            subscribers.remove(me);
        }
    }
}
