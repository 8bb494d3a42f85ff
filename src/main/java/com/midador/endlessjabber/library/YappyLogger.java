/*
 * A static logging front end. Every level method reduces to a single-letter level plus text, and
 * the text reaches the custom logger set by initialize only while the log-events preference is on.
 * Until initialize is called with a logger, all calls are dropped.
 */
package com.midador.endlessjabber.library;

import android.content.Context;

import com.midador.endlessjabber.EJApp;

public abstract class YappyLogger {
	private static ICustomLogger customLogger;
	private static Context context;
	
	/**
	 * Allow custom logging
	 */
	public static void initialize(Context context, ICustomLogger logger) {
		YappyLogger.context = context;
		YappyLogger.customLogger = logger;
	}

	public static void i(String tag, String message) {
		appendLog("I", tag, message);
	}

	public static void d(String tag, String message) {
		appendLog("D", tag, message);
	}

	public static void w(String tag, String message) {
		appendLog("W", tag, message);
	}
	
	public static void e(String tag, Exception ex) {
		appendLog("E", tag, "", ex);
	}
	
	public static void e(String tag, String message) {
		appendLog("E", tag, message);
	}
	
	public static void e(String tag, String message, Exception ex) {
		appendLog("E", tag, message, ex);
	}
	
	private static void appendLog(String level, String tag, String message, Exception ex) {
		// The exception's message is appended after a dash, so e(TAG, "POST", ex) with the message
		// "timeout" logs "POST - timeout".
		String fullMessage = message + " - " + ex.getMessage();
		appendLog(level, tag, fullMessage);
	}

	private static void appendLog(String level, String tag, String message) {
		//we need some custom logging method from user application
		if (customLogger != null && SharedLibraryPreferences.GetLogEvents(EJApp.getAppContext())) {
			customLogger.appendLog(context, level, tag, message);
		}
	}
}
