/*
 * Upload progress callbacks; HttpUtils calls the byte-count form after each chunk.
 */
package com.midador.endlessjabber.library.communication;

public interface IPostProgress {
	void PostProgress(int totalBytes, int uploadedBytes);
	void PostProgress(float percentage);
}
