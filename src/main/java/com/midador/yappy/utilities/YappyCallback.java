/*
 * Callback interface whose single method takes no arguments and returns nothing.
 */
package com.midador.yappy.utilities;

public interface YappyCallback {
	void callbackCall();
}
