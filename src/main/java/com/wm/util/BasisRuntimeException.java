package com.wm.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * An unchecked error with a message code. The text is the given one, else the code's text in
 * the named bundle, else the code itself.
 */
public class BasisRuntimeException extends RuntimeException {
	private final String code;

	public BasisRuntimeException(String code, String bundleName) {
		this(code, bundleName, null);
	}

	public BasisRuntimeException(String code, String bundleName, String message) {
		super(text(code, bundleName, message));
		this.code = code;
	}

	public String getCode() {
		return code;
	}

	private static String text(String code, String bundleName, String message) {
		if (message == null && bundleName != null) {
			try {
				message = ResourceBundle.getBundle(bundleName).getString(code);
			} catch (MissingResourceException e) {
				message = null;
			}
		}
		return message == null ? code : "[" + code + "] " + message;
	}
}
