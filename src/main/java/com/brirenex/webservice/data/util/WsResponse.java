package com.brirenex.webservice.data.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The body that the web service sent, read whole into memory.
 */
public class WsResponse {

	private final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

	public ByteArrayOutputStream getOutputStream() {
		return outputStream;
	}

	@Override
	public String toString() {
		return outputStream.toString(StandardCharsets.UTF_8);
	}
}
