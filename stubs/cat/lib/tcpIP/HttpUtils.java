/*
 * Stand-in for the author's helper library cat.lib (not served anywhere): HTTP helpers.
 * The session travels as the cookie "JSESSIONID=value": getSessionId reads it from Set-Cookie
 * and requestUrlConnection sends it back in the Cookie header.
 */
package cat.lib.tcpIP;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import cat.lib.errors.ErrorEx;

public class HttpUtils {
	public static final String SESSION_COOKIE = "JSESSIONID";

	/** "k=v&k2=v2", each part URL-encoded as UTF-8. */
	public static String encodeParams(Map params) {
		StringBuilder sb = new StringBuilder();
		try {
			for (Object key : params.keySet()) {
				Object value = params.get(key);
				if (value == null) continue;
				if (sb.length() > 0) sb.append('&');
				sb.append(URLEncoder.encode(String.valueOf(key), "UTF-8")).append('=').append(URLEncoder.encode(String.valueOf(value), "UTF-8"));
			}
		}
		catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}

	/**
	 * POSTs the encoded params to url with the session cookie and the extra headers, trying
	 * 1 + retries times. Returns the connection with the request sent, or null with SOCKET_ERROR.
	 */
	public static HttpURLConnection requestUrlConnection(String url, int retries, String encodedParams, Map<String, String> headers, String sessionId, int timeOut, ErrorEx error) {
		IOException last = null;
		for (int n = 0; n <= retries; n++) {
			HttpURLConnection connection = null;
			try {
				connection = (HttpURLConnection) new URL(url).openConnection();
				connection.setConnectTimeout(timeOut);
				connection.setReadTimeout(timeOut);
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
				if (sessionId != null && sessionId.length() > 0) connection.setRequestProperty("Cookie", sessionId);
				if (headers != null) for (Map.Entry<String, String> h : headers.entrySet()) connection.setRequestProperty(h.getKey(), h.getValue());
				OutputStream out = connection.getOutputStream();
				out.write(encodedParams.getBytes("UTF-8"));
				out.close();
				return connection;
			}
			catch (IOException e) {
				last = e;
				if (connection != null) connection.disconnect();
			}
		}
		error.setError("SOCKET_ERROR", "DESCRIPTION: No connection with " + url, "EXCEPTION: " + last);
		return null;
	}

	/** The "JSESSIONID=value" pair the server set, or null. */
	public static String getSessionId(HttpURLConnection connection) {
		if (connection == null) return null;
		for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
			if (!"Set-Cookie".equalsIgnoreCase(header.getKey())) continue;
			for (String cookie : header.getValue()) {
				String pair = cookie.split(";")[0].trim();
				if (pair.startsWith(SESSION_COOKIE + "=")) return pair;
			}
		}
		return null;
	}

	public static InputStream getInputStream(HttpURLConnection connection, String url, ErrorEx error) {
		if (connection == null) return null;
		try {
			int code = connection.getResponseCode();
			if (code / 100 != 2) {
				error.setError("REQUEST_ERROR", "DESCRIPTION: HTTP " + code + " from " + url);
				return null;
			}
			return connection.getInputStream();
		}
		catch (IOException e) {
			error.setError("SOCKET_ERROR", "DESCRIPTION: No answer from " + url, "EXCEPTION: " + e.getMessage());
			return null;
		}
	}

	public static void disconnect(HttpURLConnection connection, ErrorEx error) {
		if (connection != null) connection.disconnect();
	}
}
