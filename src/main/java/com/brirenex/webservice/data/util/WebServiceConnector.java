/*
 * Performs one HTTP request with HttpURLConnection and returns the whole response body in memory.
 * It builds the URL, sets the method, headers and optional basic credentials, and writes a body
 * for POST and PUT. It reads the body only for a 2xx status, and it disconnects on every path.
 */
package com.brirenex.webservice.data.util;

import com.brirenex.webservice.data.enumerations.AuthType;
import com.brirenex.webservice.data.enumerations.VerbType;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;

/**
 * Calls the web service over HTTP with the JDK's own client.
 */
public class WebServiceConnector implements WebServiceConnectorInterface {

	@Override
	public WsResponse callWS(String uri, String baseUrl, VerbType verb, AuthType auth,
			String contentType, String content, Map<String, String> authParameters,
			Map<String, String> headers, Map<String, String> getParameters) throws Exception {
		// The URL is the service URI followed by the query's base URL, then the GET parameters
		StringBuilder url = new StringBuilder();
		url.append(uri == null ? "" : uri).append(baseUrl == null ? "" : baseUrl);
		if (getParameters != null) {
			// Parameters are joined with ? unless the URL already holds one, so a baseUrl of
			// /people?x=1 with q=a gives /people?x=1&q=a.
			char separator = url.indexOf("?") < 0 ? '?' : '&';
			for (Map.Entry<String, String> parameter : getParameters.entrySet()) {
				// Keys and values are form-encoded in UTF-8, so a b&c becomes a+b%26c; a null
				// value becomes empty.
				url.append(separator).append(encode(parameter.getKey()))
						.append('=').append(encode(parameter.getValue()));
				separator = '&';
			}
		}

		HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
		try {
			// A null verb sends GET. Any other verb's name goes to setRequestMethod, which throws
			// ProtocolException for methods HttpURLConnection does not support.
			connection.setRequestMethod(verb == null ? VerbType.GET.getName() : verb.getName());
			if (headers != null) {
				headers.forEach(connection::setRequestProperty);
			}
			// Compared by identity, so only the BASIC constant sends credentials; authParameters
			// must then be non-null.
			if (auth == AuthType.BASIC) {
				String credentials = authParameters.get("username") + ":" + authParameters.get("password");
				connection.setRequestProperty("Authorization", "Basic "
						+ Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
			}
			// GET, DELETE and a null body send neither a body nor a Content-Type.
			if ((verb == VerbType.POST || verb == VerbType.PUT) && content != null) {
				connection.setDoOutput(true);
				if (contentType != null) {
					connection.setRequestProperty("Content-Type", contentType);
				}
				try (OutputStream out = connection.getOutputStream()) {
					out.write(content.getBytes(StandardCharsets.UTF_8));
				}
			}

			// getResponseCode sends the request. A status outside 200 to 299 fails with the status
			// and the full URL, e.g. HTTP 404 for the service URI followed by /missing.
			int status = connection.getResponseCode();
			if (status < 200 || status > 299) {
				throw new JRException("The web service answered HTTP " + status + " for " + url);
			}
			WsResponse response = new WsResponse();
			try (InputStream in = connection.getInputStream()) {
				in.transferTo(response.getOutputStream());
			}
			return response;
		} finally {
			connection.disconnect();
		}
	}

	private static String encode(String value) {
		return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
	}
}
