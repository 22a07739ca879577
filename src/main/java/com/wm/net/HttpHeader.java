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
	private String reason = "OK";
	private final Map<String, List<String>> fields = new LinkedHashMap<>();

	public void setResponse(int code, String reason) {
		this.code = code;
		this.reason = reason;
	}

	public int getStatusCode() {
		return code;
	}

	public String getReason() {
		return reason;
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
