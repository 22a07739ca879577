/* Stand-in for the auditing component (written from its callers in this project); not the original library. */
package com.webmethods.sc.auditing.api.destination;

import com.webmethods.sc.auditing.api.config.IWmDestinationConfig;

public interface IWmAuditDestinationAdmin {
	IWmDestinationConfig getConfiguration();
}
