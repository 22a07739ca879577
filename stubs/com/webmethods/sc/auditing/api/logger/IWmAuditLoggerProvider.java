/* Stand-in for the auditing component (written from its callers in this project); not the original library. */
package com.webmethods.sc.auditing.api.logger;

public interface IWmAuditLoggerProvider {
	/** The logger of that name, or null when there is none. */
	IWmAuditLogger getAuditLogger(String name);
}
