/* Stand-in for the auditing component's administrator of loggers and destinations. */
package com.webmethods.sc.auditing;

import com.webmethods.sc.auditing.api.IWmAuditingAdministrator;
import com.webmethods.sc.auditing.api.WmAuditException;
import com.webmethods.sc.auditing.api.destination.IWmAuditDestinationAdmin;
import com.webmethods.sc.auditing.api.logger.IWmAuditLogger;
import com.webmethods.sc.auditing.api.logger.IWmAuditLoggerAdmin;
import com.webmethods.sc.auditing.api.logger.IWmAuditLoggerProvider;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/** Keeps the destinations and loggers by name; also the logger provider. */
public class WmAuditingAdministrator implements IWmAuditingAdministrator, IWmAuditLoggerProvider {

	private final Map<String, WmAuditDestination> destinations = new HashMap<String, WmAuditDestination>();
	private final Map<String, WmAuditLogger> loggers = new HashMap<String, WmAuditLogger>();

	public synchronized void createDestination(String name, Properties settings) throws WmAuditException {
		destinations.put(name, new WmAuditDestination(name, settings));
	}

	public synchronized void createLogger(String name, String destination, File failedFile) {
		loggers.put(name, new WmAuditLogger(this, destination, failedFile));
	}

	public synchronized IWmAuditDestinationAdmin getAuditDestinationAdmin(String name) {
		return destinations.get(name);
	}

	public synchronized IWmAuditLoggerAdmin getAuditLoggerAdmin(String name) {
		return loggers.get(name);
	}

	public synchronized IWmAuditLogger getAuditLogger(String name) {
		return loggers.get(name);
	}

	synchronized WmAuditDestination getDestination(String name) {
		return destinations.get(name);
	}
}
