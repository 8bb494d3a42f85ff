/*
 * Declares one no-argument callback for classes to implement.
 */
package com.midador.yappy.adapters;

public interface IMessageUpdateListener {
	public void MessageImageLoaded();
}
