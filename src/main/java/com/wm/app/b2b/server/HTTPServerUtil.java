package com.wm.app.b2b.server;

import java.util.HashMap;
import java.util.Map;

/**
 * HTTP helpers.
 */
public class HTTPServerUtil {
	private static final Map<Integer, String> REASONS = new HashMap<>();
	static {
		Object[][] r = { { 200, "OK" }, { 400, "Bad Request" }, { 401, "Unauthorized" }, { 403, "Forbidden" },
				{ 404, "Not Found" }, { 500, "Internal Server Error" } };
		for (Object[] e : r) {
			REASONS.put((Integer) e[0], (String) e[1]);
		}
	}

	/** The reason phrase of a status code the server answers with ("401" gives "Unauthorized"); "" when unknown. */
	public static String getRecomendedReason(String code) {
		try {
			String reason = REASONS.get(Integer.valueOf(code.trim()));
			return reason == null ? "" : reason;
		} catch (RuntimeException e) {
			return "";
		}
	}
}
