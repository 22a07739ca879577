/* Stand-in for the auditing component's logger provider. */
package com.webmethods.sc.auditing.api.logger;

public interface IWmAuditLoggerProvider {
	/** The logger of that name, or null when there is none. */
	IWmAuditLogger getAuditLogger(String name);
}
