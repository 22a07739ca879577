package com.wm.util;

/**
 * An unchecked error with a message code: "[code] text", the text being the given detail or
 * message.
 */
public class BasisRuntimeException extends RuntimeException {

	/** @param detail what the error is about, e.g. the name of an unknown type */
	public BasisRuntimeException(String code, String detail) {
		super("[" + code + "] " + detail);
	}

	/** @param bundleName the bundle of the code's texts; every caller gives the message itself */
	public BasisRuntimeException(String code, String bundleName, String message) {
		this(code, message);
	}
}
