/* Stand-in for the auditing component's administrator interface. */
package com.webmethods.sc.auditing.api;

import com.webmethods.sc.auditing.api.destination.IWmAuditDestinationAdmin;
import com.webmethods.sc.auditing.api.logger.IWmAuditLoggerAdmin;

import java.io.File;
import java.util.Properties;

/**
 * Creates and tells the destinations and loggers. A destination's settings: type=file with
 * location=&lt;file&gt;, or type=database with url, user, password and table.
 */
public interface IWmAuditingAdministrator {
	void createDestination(String name, Properties settings) throws WmAuditException;

	/** A logger writing to the named destination; records that fail go to failedFile. */
	void createLogger(String name, String destination, File failedFile);

	IWmAuditDestinationAdmin getAuditDestinationAdmin(String name);

	IWmAuditLoggerAdmin getAuditLoggerAdmin(String name);
}
