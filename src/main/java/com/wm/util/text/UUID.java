package com.wm.util.text;

public class UUID {
	/** A new random UUID in dashed form (8-4-4-4-12 hex digits). */
	public static String generate2() {
		return java.util.UUID.randomUUID().toString();
	}
}
