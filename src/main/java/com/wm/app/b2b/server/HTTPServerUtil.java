package com.wm.app.b2b.server;

import java.util.HashMap;
import java.util.Map;

/**
 * HTTP helpers.
 */
public class HTTPServerUtil {
	private static final Map<Integer, String> REASONS = new HashMap<>();
	static {
		Object[][] r = { { 100, "Continue" }, { 101, "Switching Protocols" }, { 200, "OK" }, { 201, "Created" },
				{ 202, "Accepted" }, { 203, "Non-Authoritative Information" }, { 204, "No Content" },
				{ 205, "Reset Content" }, { 206, "Partial Content" }, { 300, "Multiple Choices" },
				{ 301, "Moved Permanently" }, { 302, "Found" }, { 303, "See Other" }, { 304, "Not Modified" },
				{ 307, "Temporary Redirect" }, { 308, "Permanent Redirect" }, { 400, "Bad Request" },
				{ 401, "Unauthorized" }, { 402, "Payment Required" }, { 403, "Forbidden" }, { 404, "Not Found" },
				{ 405, "Method Not Allowed" }, { 406, "Not Acceptable" }, { 407, "Proxy Authentication Required" },
				{ 408, "Request Timeout" }, { 409, "Conflict" }, { 410, "Gone" }, { 411, "Length Required" },
				{ 412, "Precondition Failed" }, { 413, "Payload Too Large" }, { 414, "URI Too Long" },
				{ 415, "Unsupported Media Type" }, { 416, "Range Not Satisfiable" }, { 417, "Expectation Failed" },
				{ 422, "Unprocessable Entity" }, { 429, "Too Many Requests" }, { 500, "Internal Server Error" },
				{ 501, "Not Implemented" }, { 502, "Bad Gateway" }, { 503, "Service Unavailable" },
				{ 504, "Gateway Timeout" }, { 505, "HTTP Version Not Supported" } };
		for (Object[] e : r) {
			REASONS.put((Integer) e[0], (String) e[1]);
		}
	}

	/** The standard reason phrase of a status code ("401" gives "Unauthorized"); "" when unknown. */
	public static String getRecomendedReason(String code) {
		try {
			String reason = REASONS.get(Integer.valueOf(code.trim()));
			return reason == null ? "" : reason;
		} catch (RuntimeException e) {
			return "";
		}
	}
}
