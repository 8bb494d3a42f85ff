/*
 * Sends one POST through HttpURLConnection and returns the response body as UTF-8 text. Headers
 * come from the map, and the body is encoded as UTF-8 and sent in fixed-length streaming mode.
 * With a progress listener, the body is written in roughly five chunks with a callback after each.
 * Exceptions propagate to the caller, and BaseServerCommunicator is where they are caught.
 */
package com.midador.endlessjabber.library.communication;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Map;

public class HttpUtils {
	public static String postContents(String urlString,
			Map<String, String> properties, String content, IPostProgress progress)
			throws MalformedURLException, ProtocolException, IOException {
		final URL url = new URL(urlString);
		final HttpURLConnection connection = (HttpURLConnection) url
				.openConnection();
		connection.setRequestMethod("POST");
		connection.setDoInput(true);
		connection.setDoOutput(true);
		connection.setUseCaches(false);

		if (properties != null) {
			for (final String propertyName : properties.keySet()) {
				connection.setRequestProperty(propertyName,
						properties.get(propertyName));
			}
		}

		BufferedOutputStream bos = null;

		// With null content, no body is written and no length is fixed.
		if (content != null) {
			try {
				final byte[] out = content.getBytes("UTF8");
				// The length must be fixed before the output stream is opened. It is the byte
				// count, not the character count, since UTF-8 may use several bytes per character.
				connection.setFixedLengthStreamingMode(out.length);
				
				if (progress != null)
				{
					//write 5 times and post progress
					int fivePart = Math.max(1, out.length / 5);
					int offset = 0;
					
					while (offset < out.length)
					{
						int len = Math.min(out.length - offset, fivePart);
						connection.getOutputStream().write(out, offset, len);
						offset += len;
						progress.PostProgress(out.length, offset);
					}
				}
				else
				{
					bos = new BufferedOutputStream(
							connection.getOutputStream());
					bos.write(out);
				}
			} catch (Throwable e) {
				if (bos != null) {
					bos.flush();
					bos.close();
				}
				throw e;
			}
		}

		if (bos != null) {
			bos.flush();
			bos.close();
		}

		final InputStream is = (InputStream) connection.getContent();
		final InputStreamReader isr = new InputStreamReader(is, "UTF-8");
		final StringBuffer sb = new StringBuffer();
		int read = 0;
		char[] buffer = new char[1024];
		// read returns -1 at the end of the stream, which ends the loop.
		while ((read = isr.read(buffer)) > 0) {
			sb.append(String.copyValueOf(buffer, 0, read));
			buffer = new char[1024];
		}
		isr.close();
		connection.disconnect();
		is.close();

		return sb.toString();
	}
}
