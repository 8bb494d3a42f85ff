/*
 * Keeps setup progress in static fields. The phone number and start time are cached in memory and
 * stored in the app's private SharedPreferences under keys made of TAG plus a suffix, such as
 * SetupTrackerphone. The waiting-for-call flag lives only in memory and is lost when the process
 * ends.
 */
package com.midador.endlessjabber;

import android.content.Context;
import android.content.SharedPreferences;

public class SetupTracker {
	
	private static final String TAG = "SetupTracker";
	
	private static String phone;
	private static Long startTime;
	
	private static boolean waitingForCall;

	public static String getPhone() {
		if (phone == null) {
			// If no phone is stored, the cache stays null and every call reads the preferences
			// again until a phone is set.
			phone = GetPreferences(EJApp.getAppContext()).getString(TAG + "phone", null);
		}
		
		return phone;
	}

	public static void setPhone(String phone) {
		SetupTracker.phone = phone;
		SharedPreferences.Editor editor = GetPreferences(EJApp.getAppContext()).edit();
	    editor.putString(TAG + "phone", phone);
	    
	    // Apply the changes (this is committed *synchronously*)
	    editor.commit();
	}

	public static Long getStartTime() {
		if (startTime == null) {
			// A missing stored value reads as 0.
			startTime = GetPreferences(EJApp.getAppContext()).getLong(TAG + "startTime", 0);
		}
		
		return startTime;
	}

	public static void setStartTime(Long startTime) {
		SetupTracker.startTime = startTime;
		SharedPreferences.Editor editor = GetPreferences(EJApp.getAppContext()).edit();
	    // Pass a non-null value: putLong takes a primitive long, so null throws on unboxing after
	    // the static field is already set.
	    editor.putLong(TAG + "startTime", startTime);
	    
	    editor.commit();
	}
	
	private static SharedPreferences GetPreferences(Context ctx) {
		return ctx.getSharedPreferences("com.midador.endlessjabber", Context.MODE_PRIVATE);
	}

	public static boolean isWaitingForCall() {
		return waitingForCall;
	}

	public static void setWaitingForCall(boolean waitingForCall) {
		SetupTracker.waitingForCall = waitingForCall;
	}
}
