package com.midador.endlessjabber.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.midador.endlessjabber.services.ServiceManager;

/**
 * Fired each minute by the alarm from CreateRestartServiceAlarm, and by the boot broadcast; it only
 * delegates to ServiceManager.
 */
public class SMSServiceRestarter extends BroadcastReceiver {
	private static String TAG = "SMSServiceRestarter";

	@Override
	public void onReceive(Context context, Intent intent) {
		YappyLogger.d(TAG, "SMSServiceRestarter called");
		ServiceManager.checkSynchronizationServices(context, false);
	}
}
