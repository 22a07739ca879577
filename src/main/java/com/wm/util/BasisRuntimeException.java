package com.wm.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * An unchecked error with a message code: "[code] text", the text being the given detail, the
 * given message, or else the code's text in the named bundle.
 */
public class BasisRuntimeException extends RuntimeException {

	/** @param detail what the error is about, e.g. the name of an unknown type */
	public BasisRuntimeException(String code, String detail) {
		super("[" + code + "] " + detail);
	}

	public BasisRuntimeException(String code, String bundleName, String message) {
		super(text(code, bundleName, message));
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
