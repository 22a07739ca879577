/* Stand-in for the auditing component's logger administration. */
package com.webmethods.sc.auditing.api.logger;

import com.webmethods.sc.auditing.api.config.IWmLoggerConfig;

public interface IWmAuditLoggerAdmin {
	IWmLoggerConfig getConfiguration();
}
