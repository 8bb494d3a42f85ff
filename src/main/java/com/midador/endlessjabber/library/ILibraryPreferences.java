/*
 * Host-supplied switches, read through SharedLibraryPreferences, for event logging and network
 * pinging.
 */
package com.midador.endlessjabber.library;

import android.content.Context;

public interface ILibraryPreferences {
	boolean GetLogEvents(Context context);

	boolean GetPingNetwork(Context context);
}
