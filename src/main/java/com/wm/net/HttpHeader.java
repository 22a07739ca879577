package com.wm.net;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The status line and header fields of an HTTP response, sent once the handler returns.
 */
public class HttpHeader {
	private int code = 200;
	private final Map<String, List<String>> fields = new LinkedHashMap<>();

	/** The reason is not sent: the HTTP server gives the standard phrase of the code. */
	public void setResponse(int code, String reason) {
		this.code = code;
	}

	public int getStatusCode() {
		return code;
	}

	/** Replaces every value of the field. */
	public void setField(String name, String value) {
		List<String> values = new ArrayList<>();
		values.add(value);
		fields.put(name, values);
	}

	/** Adds a value to the field, keeping those it has. */
	public void addField(String name, String value) {
		fields.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
	}

	public Map<String, List<String>> getFields() {
		return fields;
	}
}
