package com.midador.endlessjabber.library;

import android.content.Context;

/**
 * Static holder. Before initialize, or with null preferences, both getters return false, which
 * switches logging and pinging off.
 */
public class SharedLibraryPreferences {
	private static ILibraryPreferences preferences;
	private static Context context;

	/**
	 * Init!
	 */
	public static void initialize(Context context, ILibraryPreferences preferences) {
		SharedLibraryPreferences.context = context;
		SharedLibraryPreferences.preferences = preferences;
	}

	/**
	 * User defined method
	 * 
	 * @return false if no preferences are set
	 */
	public static boolean GetLogEvents(Context context) {
		if (preferences != null) {
			// The context stored at initialize is passed on; the caller's argument is ignored.
			return preferences.GetLogEvents(SharedLibraryPreferences.context);
		} else {
			return false;
		}
	}

	/**
	 * User defined method
	 * 
	 * @return false if no preferences are set
	 */
	public static boolean GetPingNetwork(Context context) {
		if (preferences != null) {
			return preferences.GetPingNetwork(SharedLibraryPreferences.context);
		} else {
			return false;
		}
	}
}
