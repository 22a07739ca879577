package com.wm.app.b2b.server;

/**
 * No service of the name is loaded: neither a node nor a Java method.
 */
public class UnknownServiceException extends ServiceException {
	private static final long serialVersionUID = 1L;

	public UnknownServiceException(String serviceName) {
		super("Unknown service: " + serviceName);
	}
}
