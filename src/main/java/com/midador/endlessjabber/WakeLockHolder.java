package com.midador.endlessjabber;

import android.content.Context;
import android.os.PowerManager;

public class WakeLockHolder {
	private static long holdWakeLockUntil = -1;
	private static PowerManager.WakeLock wl;
	private static Object Sync = new Object();

	public static void Hold(final Context context, long duration){
		long newHold = System.currentTimeMillis() + duration;
		if( holdWakeLockUntil < newHold )
			holdWakeLockUntil = newHold;

		synchronized( Sync ) {
			if (wl == null) {
				PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Sender");
				wl.setReferenceCounted( false );
				wl.acquire();

				// Keep the lock until the hold time has passed, then release it
				new Thread(new Runnable() {
					@Override
					public void run() {
						while (true) {
							while( System.currentTimeMillis() < holdWakeLockUntil ){
								try {
									Thread.sleep( 1000 );
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}

							// A Hold that came after the wait ended has seen the lock still set and
							// moved the time on; the lock then stays for that hold.
							synchronized( Sync ) {
								if( System.currentTimeMillis() < holdWakeLockUntil )
									continue;
								if( wl != null ) {
									wl.release();
									wl = null;
								}
								return;
							}
						}
					}
				}).start();
			}
		}
	}

	public static void Release(){
		holdWakeLockUntil = -1;
	}
}
