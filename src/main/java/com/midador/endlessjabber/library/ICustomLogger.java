package com.midador.endlessjabber.library;

import android.content.Context;

/**
 * Default logger that does nothing; subclasses override appendLog to record each entry.
 */
public class ICustomLogger {
	/**
	 * To be implemented by user
	 */
	public void appendLog(Context context, String level, String tag,
			String message) {
	}
}
