package com.wm.app.b2b.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * The body of an HTTP response, kept until the handler returns.
 */
public class HTTPResponse {
	private final ByteArrayOutputStream body = new ByteArrayOutputStream();

	public void write(byte[] bytes) throws IOException {
		body.write(bytes);
	}

	void reset() {
		body.reset();
	}

	public byte[] getBytes() {
		return body.toByteArray();
	}
}
