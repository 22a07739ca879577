/* Stand-in for the auditing component (written from its callers in this project); not the original library. */
package com.webmethods.sc.auditing.api.logger;

import com.webmethods.sc.auditing.api.config.IWmLoggerConfig;

public interface IWmAuditLoggerAdmin {
	IWmLoggerConfig getConfiguration();
}
