/*
 * Forwards the imported logger library's messages to YappyLogger at debug level, prefixed with
 * KLINKER:.
 */
package com.midador.endlessjabber.library;

import com.klinker.android.logger.OnLogListener;

public class KlinkerLogger implements OnLogListener {

	@Override
	public void onLogged(String tag, String message) {
		YappyLogger.d(tag, "KLINKER:" + message);
	}
}
