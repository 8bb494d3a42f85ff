/*
 * Watches contact changes and, at most once every ten minutes, moves the stored contact sync date
 * back so that a later sync treats contacts as stale.
 */
package com.midador.endlessjabber.observers;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;

import com.midador.endlessjabber.PreferenceStorage;
import com.midador.endlessjabber.library.YappyLogger;

public class ContactsObserver extends ContentObserver {

	private final static String TAG = "ContactsObserver";
	
	private Context ctx;
	public ContactsObserver(Handler handler, Context ctx) {
		super(handler);
		this.ctx = ctx;
	}
	
	@Override
	public boolean deliverSelfNotifications() {
		return false;
	}

	/**
	 * Static, so the ten-minute window (600000 ms) is shared by all observer instances; a change
	 * within it after an override does nothing.
	 */
	private static long LastDateOverride = 0;
	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);
		
		// Override the date
		if (System.currentTimeMillis() - LastDateOverride > 600000) {
			// Saves now minus 86,400,000 ms minus 30,000 ms; with now at 100,000,000 the saved
			// value is 13,570,000.
			LastDateOverride = System.currentTimeMillis();
			// 24 hrs 30 seconds
			PreferenceStorage.SaveContactSyncDate(ctx, System.currentTimeMillis() - (1000L * 60 * 60 * 24) - (1000L * 30));
			YappyLogger.d(TAG, "Contacts change detected");
		}
	}

}
