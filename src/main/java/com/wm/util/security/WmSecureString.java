package com.wm.util.security;

import java.util.Arrays;

/** A password held as characters rather than as a shared String. */
public class WmSecureString {
	private final char[] value;

	public WmSecureString(String value) {
		this.value = value == null ? new char[0] : value.toCharArray();
	}

	public String toString() {
		return new String(value);
	}

	public boolean equals(Object o) {
		return o instanceof WmSecureString && Arrays.equals(value, ((WmSecureString) o).value);
	}

	public int hashCode() {
		return Arrays.hashCode(value);
	}
}
