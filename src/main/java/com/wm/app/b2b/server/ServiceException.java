/*
 * Checked exception for a failed service, built from a message or a wrapped cause.
 */
package com.wm.app.b2b.server;

/**
 * Thrown by a service that fails.
 */
public class ServiceException extends Exception {
	private static final long serialVersionUID = 1L;

	public ServiceException(String message) {
		super(message);
	}

	public ServiceException(Throwable cause) {
		// A cause with no message supplies its toString instead; a null cause leaves the message
		// null.
		super(cause == null ? null : cause.getMessage() == null ? cause.toString() : cause.getMessage(), cause);
	}
}
