/*
 * Base for clients of one server service. The constructor fixes the address as base URL + service
 * name + "/", and each call adds a method name to it. Every POST overload ends in the
 * four-argument form, which sets JSON headers and an optional Auth token, sends through HttpUtils
 * and passes the body to ParseCommonServerResponse. GET uses AndroidHttpClient and returns the
 * body only for status 200. Both return null instead of throwing on failure, so callers must check
 * for null.
 */
package com.midador.endlessjabber.library.communication;

import android.content.Context;
import android.net.http.AndroidHttpClient;

import com.midador.endlessjabber.EJApp;
import com.midador.endlessjabber.PreferenceStorage;
import com.midador.endlessjabber.library.YappyLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseServerCommunicator {
	protected static final String TAG = "ServerCommunicator";
	// The system property endlessjabber.server points every call at another server (the stand-in).
	protected final String baseURL = System.getProperty("endlessjabber.server", "https://api.chat-service.example/");
	protected Context ctx = null;
	private String url = null;

	public BaseServerCommunicator(Context context, String serviceURL) {
		ctx = context;
		// For a service name of messages, a later call to the method send goes to baseURL +
		// "messages/send".
		url = baseURL + serviceURL + "/";
	}

	/**
	 * Returns true for a JSON array, or for any object whose Response is missing or not bad, error
	 * or unlinked. Returns false for those values, for text that won't parse and for null (no
	 * answer).
	 */
	protected boolean ParseCommonServerResponse(String result) {
		if (result == null) {
			return false;
		}

		// Only a leading bracket counts as an array; text with leading whitespace goes to the JSON
		// parser instead.
		if (result.startsWith("[")) {
			return true;
		}

		try {
			JSONObject json = new JSONObject(result);
			// Response values are compared ignoring case, so GOOD and good both pass.
			if (json.has("Response")
					&& json.getString("Response").equalsIgnoreCase("good")) {
				return true;
			} else if (json.has("Response")
					&& (json.getString("Response").equalsIgnoreCase("bad") || json
							.getString("Response").equalsIgnoreCase("error"))) {
				return false;
			} else if (json.has("Response")
					&& json.getString("Response").equalsIgnoreCase("unlinked")) {
				YappyLogger.d(TAG,
						"Server returned unlinked response");
				YappyLogger.w(TAG,
						"JSON response fail: " + result);
				// An unlinked answer clears the stored API token as well as returning false.
				PreferenceStorage.SaveAPIToken(EJApp.getAppContext(), null);
				return false;
			} else {
				return true;
			}
		} catch (JSONException ex) {
			if (result == null) {
				result = "";
			}
			YappyLogger.e(TAG,
					"ParseCommonServerResponse " + result, ex);
		}

		return false;
	}

	protected String POST(String token, String data, String methodName) {
		return POST(token, data, methodName, null);
	}

	protected String POST(String token, JSONObject obj, String methodName) {
		return POST(token, obj.toString(), methodName, null);
	}

	protected String POST(String token, JSONObject obj, String methodName,
			IPostProgress progress) {
		return POST(token, obj.toString(), methodName, progress);
	}

	protected String POST(JSONObject obj, String methodName) {
		return POST(obj.toString(), methodName);
	}

	/**
	 * Never throws. When the server can't be reached or answers with an HTTP error, the error is
	 * logged and null is returned.
	 */
	protected String POST(String token, String data, String methodName,
			IPostProgress progress) {
		String result = "";
		try {
			Map<String, String> postHeaders = new HashMap<String, String>();
			// Auth is sent only when a token is given; the token-less overloads leave it out.
			if (token != null)
				postHeaders.put("Auth", token);
			postHeaders.put("Accept", "application/json");
			postHeaders.put("Content-type", "application/json; charset=utf-8");
			result = HttpUtils.postContents(url + methodName, postHeaders, data, progress);
		} catch (Exception ex) {
			YappyLogger.e(TAG, "POST", ex);
			return null;
		}

		// The boolean is discarded, and the call is kept for its side effects, chiefly clearing
		// the token on unlinked. The raw text is returned whatever the verdict.
		ParseCommonServerResponse(result);
		return result;
	}

	protected String POST(String data, String methodName) {
		return POST(null, data, methodName, null);
	}

	protected String GET(String token, String methodName) {
		// A new client is made for each call and closed in the finally block on every path,
		// including the early return of the body.
		AndroidHttpClient httpClient = AndroidHttpClient.newInstance("Android");
		HttpGet httpGet = new HttpGet(url + methodName);
		httpGet.addHeader("Auth", token);
		httpGet.addHeader("Accept", "application/json");
		httpGet.addHeader("Content-type", "application/json; charset=utf-8");
		String response_text = null;

		try {
			HttpResponse response = httpClient.execute(httpGet);
			StatusLine status_line = response.getStatusLine();
			int status_code = status_line.getStatusCode();

			// Any status other than 200, or a 200 without a body, ends in null.
			if (status_code == HttpStatus.SC_OK) {
				HttpEntity responseEntity = response.getEntity();

				if (responseEntity != null) {
					InputStream response_stream = responseEntity.getContent();
					response_text = convertStreamToString(response_stream);
					response_stream.close();
					return response_text;
				}
			} else {
				YappyLogger.w(TAG,
						"GET Error: " + status_code);
			}
		} catch (Exception ex) {
			YappyLogger.e(TAG, "GET", ex);
			// Aborting releases the connection before the client is closed.
			httpGet.abort();
		} finally {
			if (httpClient != null)
				httpClient.close();
		}
		return null;
	}

	/**
	 * Reads line by line and adds a newline after each line, so the result always ends with one
	 * even if the body did not. A read error partway through returns the text read so far.
	 */
	private static String convertStreamToString(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();

		String line = null;

		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException ex) {
				YappyLogger.e(TAG, "convertStreamToString", ex);
			}
		}

		return sb.toString();
	}
}
