package com.wm.util.security;

/** A password held as characters rather than as a shared String. */
public class WmSecureString {
	private final char[] value;

	public WmSecureString(String value) {
		this.value = value == null ? new char[0] : value.toCharArray();
	}

	public String toString() {
		return new String(value);
	}
}
