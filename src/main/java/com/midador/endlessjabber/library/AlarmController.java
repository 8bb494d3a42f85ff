/*
 * Schedules two repeating one-minute wakeups through the platform alarm service. One broadcasts to
 * NetworkPinger and is switched on or off by the ping-network preference; the other broadcasts to
 * SMSServiceRestarter. Each method builds a PendingIntent for its own receiver class with request
 * code 0, so a call replaces its own earlier alarm but not the other one. Failures are logged
 * rather than thrown.
 */
package com.midador.endlessjabber.library;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class AlarmController {

	private static String TAG = "AlarmController";

	public static void CreateNetworkAlarm(Context context) {
		CreateNetworkAlarm(context, false);
	}

	public static void CencelNetworkAlarm(Context context) {
		CreateNetworkAlarm(context, true);
	}

	/**
	 * The two public entry points differ only in this flag. The alarm is removed when cancel is
	 * true or when the preference is off, so calling the create method with pinging disabled also
	 * clears a leftover alarm.
	 */
	private static void CreateNetworkAlarm(Context context, Boolean cancel) {
		try {
			// Set the alarm here.
			AlarmManager alarmMgr = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			Intent intent = new Intent(context, NetworkPinger.class);
			PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0,
					intent, 0);

			if (cancel == true || SharedLibraryPreferences.GetPingNetwork(context) == false) {
				YappyLogger.i(TAG, "Removing network ping alarm");
				alarmMgr.cancel(alarmIntent);
			} else {
				YappyLogger.i(TAG, "Creating network ping alarm");
				// Cancelling first drops any earlier schedule for a matching intent. The new
				// one-minute interval (60000 ms, on the elapsed-since-boot clock) is then set.
				alarmMgr.cancel(alarmIntent);
				alarmMgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
						(1000 * 60), (1000 * 60), alarmIntent);
			}
		} catch (Exception ex) {
			YappyLogger.e(TAG, "Setting the network ping alarm failed", ex);
		}
	}

	public static void CreateRestartServiceAlarm(Context context) {
		try {
			AlarmManager alarmMgr = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			Intent intent = new Intent(context, SMSServiceRestarter.class);
			PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0,
					intent, 0);

			alarmMgr.cancel(alarmIntent);
			// Uses exact setRepeating, unlike the inexact network alarm, with the same one-minute
			// trigger and interval.
			alarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
					(1000 * 60), (1000 * 60), alarmIntent);
			YappyLogger.i(TAG, "Creating sms service restart alarm");
		} catch (Exception ex) {
			YappyLogger.e(TAG, "Setting the sms service restart alarm failed", ex);
		}
	}
}
