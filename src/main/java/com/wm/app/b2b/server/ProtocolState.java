package com.wm.app.b2b.server;

import java.io.IOException;
import java.io.InputStream;

import com.sun.net.httpserver.HttpExchange;
import com.wm.net.HttpHeader;

/**
 * One HTTP exchange: the request as received, and the response header and body the handler
 * builds, sent by the dispatcher once the handler returns.
 */
public class ProtocolState {
	private final HttpExchange exchange;
	private final HttpHeader responseHeader = new HttpHeader();
	private final HTTPResponse response = new HTTPResponse();
	private byte[] body;
	private boolean cookieCleared;

	ProtocolState(HttpExchange exchange) {
		this.exchange = exchange;
	}

	/** The path without the leading '/', e.g. "rad/a.b:api/items/7" (still percent-encoded). */
	public String getReqUrl() {
		String path = exchange.getRequestURI().getRawPath();
		return path.startsWith("/") ? path.substring(1) : path;
	}

	/** The raw query string, or null. */
	public String getUrlQuery() {
		return exchange.getRequestURI().getRawQuery();
	}

	public String getRequestTypeAsString() {
		return exchange.getRequestMethod();
	}

	public String getRequestFieldValue(String headerName) {
		return exchange.getRequestHeaders().getFirst(headerName);
	}

	public String getContentType() {
		return getRequestFieldValue("Content-Type");
	}

	public synchronized byte[] getRequestBody() throws IOException {
		if (body == null) {
			try (InputStream in = exchange.getRequestBody()) {
				body = in.readAllBytes();
			}
		}
		return body;
	}

	public HttpHeader getResponseHeader() {
		return responseHeader;
	}

	public HTTPResponse getResponse() {
		return response;
	}

	/** The response then tells the client to drop its session cookie. */
	public void clearCookieID() {
		cookieCleared = true;
	}

	boolean isCookieCleared() {
		return cookieCleared;
	}
}
