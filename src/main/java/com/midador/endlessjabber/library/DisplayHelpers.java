/*
 * Converts between density-independent pixels and screen pixels using the app context's densityDpi
 * over the 160 dpi baseline. At 320 dpi, 10 dp gives 20 px and 20 px gives 10 dp.
 */
package com.midador.endlessjabber.library;

import android.util.DisplayMetrics;

import com.midador.endlessjabber.EJApp;

public class DisplayHelpers {

	public static float convertDpToPixel(float dp) {
		DisplayMetrics metrics = EJApp.getAppContext().getResources()
				.getDisplayMetrics();
		float px = dp * (metrics.densityDpi / 160f);
		return px;
	}

	public static float convertPixelsToDp(float px) {
		DisplayMetrics metrics = EJApp.getAppContext().getResources()
				.getDisplayMetrics();
		float dp = px / (metrics.densityDpi / 160f);
		return dp;
	}
}
