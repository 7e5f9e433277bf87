/*
 * Fetches a URL's body with a plain GET and parses it as a JSON object or array. Both public
 * methods go through read, which turns any I/O failure into a JSONException, so callers handle
 * network and parse errors through one exception type.
 */
package pl.renvivo.extended_library.json;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads JSON by HTTP GET. A failed request, an error status included, throws JSONException.
 */
public class BasicJsonReader {

	public static JSONObject getJsonFrom(String url) throws JSONException {
		return new JSONObject(read(url));
	}

	public static JSONArray getJsonArrayFrom(String url) throws JSONException {
		return new JSONArray(read(url));
	}

	private static String read(String url) throws JSONException {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			// For an HTTP error status such as 500, getInputStream throws an IOException, so that
			// case also ends in the catch below.
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1; )
				out.write(buffer, 0, n);
			in.close();
			// The bytes are collected first and decoded once as UTF-8, so a multi-byte character
			// split across two reads stays whole.
			return out.toString("UTF-8");
		} catch (IOException e) {
			throw new JSONException(e.toString());
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}
}
