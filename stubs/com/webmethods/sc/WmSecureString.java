// Stand-in for the password store's secure string (WmSecureString).
package com.webmethods.sc;

/**
 * STAND-IN for the platform's secure string class (a library no registry serves), written from
 * its callers: holds a secret as characters and gives it back through toString().
 */
public class WmSecureString {

	private final char[] _value;

	public WmSecureString(String value) {
		_value = value.toCharArray();
	}

	@Override
	public String toString() {
		return new String(_value);
	}
}
