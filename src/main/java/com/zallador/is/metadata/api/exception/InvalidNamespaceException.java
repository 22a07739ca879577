package com.zallador.is.metadata.api.exception;

import com.zallador.is.metadata.api.APIConnection;
import com.zallador.is.metadata.util.APLog;

/**
 * A name that is not a descriptor this server can publish. The target ("API_PORTAL" or "API_GATEWAY")
 * selects the message; the error is logged when the exception is made.
 */
public class InvalidNamespaceException extends Exception {
	private static final long serialVersionUID = 1L;

	public InvalidNamespaceException(APIConnection connection, String target, String name) {
		super(APLog.error(target + "_INVALID_NAMESPACE", name, connection == null ? null : connection.getHost()));
	}
}
