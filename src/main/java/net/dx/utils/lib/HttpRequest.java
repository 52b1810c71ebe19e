/*
 * Builds and sends one form-encoded POST: add appends encoded pairs to the body, send opens the
 * connection, writes the body and reads a 200 answer as UTF-8 text, and close disconnects. send
 * returns null on any failure rather than throwing, and the connection is kept in a field so that
 * close can release it after send.
 */
package net.dx.utils.lib;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import net.dx.utils.LogUtil;

/**
 * One form POST: add the parameters, send, read the answer as UTF-8 text.
 */
public class HttpRequest {

	static final String TAG = HttpRequest.class.getSimpleName();
	static final int TIMEOUT = 15000;

	private String url;
	private StringBuilder params = new StringBuilder();
	private HttpURLConnection connection = null;

	public HttpRequest(String url) {
		this.url = url;
	}

	public void add(String key, Object value) {
		try {
			if (params.length() > 0) {
				params.append('&');
			}
			// Key and value are encoded separately, so add("a", 1) then add("b", "x y") gives
			// "a=1&b=x+y"; a null value is sent as "null".
			params.append(URLEncoder.encode(key, "UTF-8")).append('=')
					.append(URLEncoder.encode(String.valueOf(value), "UTF-8"));
		} catch (Exception e) {
			LogUtil.logException(e);
		}
	}

	/**
	 * Returns the answer's body, or null when the request fails or the status is not 200.
	 */
	public String send() {
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			// The charset is named so the server decodes the UTF-8 body correctly.
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = connection.getOutputStream();
			out.write(params.toString().getBytes("UTF-8"));
			out.close();
			// Any status other than 200 counts as failure, other 2xx codes included, and its body
			// is not read.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				LogUtil.e(TAG, url + " answered " + connection.getResponseCode());
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int read;
			// The loop stops at end of stream, when read returns -1.
			while ((read = in.read(buf)) > 0) {
				body.write(buf, 0, read);
			}
			in.close();
			return body.toString("UTF-8");
		} catch (Exception e) {
			LogUtil.e(TAG, url + ": " + e);
			return null;
		}
	}

	public void close() {
		if (connection != null) {
			connection.disconnect();
			// Clearing the field makes a second close do nothing.
			connection = null;
		}
	}
}
