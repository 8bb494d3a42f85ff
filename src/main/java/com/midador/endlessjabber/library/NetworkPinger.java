/*
 * A broadcast receiver fired by the network alarm from AlarmController. Each delivery may send two
 * heartbeat broadcasts and then asks ServiceManager to check the synchronization services. Sending
 * is throttled by the static last-ping time, which lasts only as long as the process, so the first
 * call after a start always sends. Nothing is sent while the ping-network preference is off, and
 * exceptions are logged, never propagated.
 */
package com.midador.endlessjabber.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.midador.endlessjabber.services.ServiceManager;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class NetworkPinger extends BroadcastReceiver {
	/**
	 * Time of the last heartbeat; it is null until the first send in this process.
	 */
	private static Date LastGCMPing;
	private static String TAG = "NetworkPinger";

	public static void ExecuteIfNeeded(Context context) {
		try {
			// If not switched on, don't bother.
			if (SharedLibraryPreferences.GetPingNetwork(context) == false) {
				return;
			}

			long timeInMilliseconds = System.currentTimeMillis();
			Date state_date_time = new Date(timeInMilliseconds);

			ConnectivityManager connManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mWifi = connManager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

			// The && binds tighter than the ||, so this reads: never pinged, or on Wi-Fi with at
			// least one whole minute passed, or at least four whole minutes passed on any
			// connection. toMinutes truncates, so 90 s on Wi-Fi gives 1 and sends, while 3 min 59
			// s off Wi-Fi gives 3 and waits.
			if (LastGCMPing == null
					|| (mWifi.isConnected()
							&& TimeUnit.MILLISECONDS.toMinutes(state_date_time
									.getTime() - LastGCMPing.getTime()) >= 1) // if
																				// connected,
																				// ping
																				// every
																				// minute
							|| (TimeUnit.MILLISECONDS
									.toMinutes(state_date_time.getTime()
											- LastGCMPing.getTime()) >= 4)) { // if
																				// not
																				// connected,
																				// ping
																				// every
																				// 4
																				// minutes

				// Ping Google Apps Service
				YappyLogger.d(TAG, "Pinging GCM");
				Intent gTalkGoogleHeartbeat = new Intent(
						"com.google.android.intent.action.GTALK_HEARTBEAT");
				context.sendBroadcast(gTalkGoogleHeartbeat);
				Intent mcsGoogleHeartbeat = new Intent(
						"com.google.android.intent.action.MCS_HEARTBEAT");
				context.sendBroadcast(mcsGoogleHeartbeat);
				// Recorded only after both broadcasts are sent. If sending throws, the old time
				// stays and the next alarm tries again.
				LastGCMPing = state_date_time;
			}
		} catch (Exception ex) {
			YappyLogger.e(TAG, "Exception during ping", ex);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		YappyLogger.d(TAG, "NetworkPinger called");
		ExecuteIfNeeded(context);

		// Runs on every alarm, whether or not a heartbeat went out.
		ServiceManager.checkSynchronizationServices(context, false);
	}
}
