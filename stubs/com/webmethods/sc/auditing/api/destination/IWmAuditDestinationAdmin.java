/* Stand-in for the auditing component's destination administration. */
package com.webmethods.sc.auditing.api.destination;

import com.webmethods.sc.auditing.api.config.IWmDestinationConfig;

public interface IWmAuditDestinationAdmin {
	IWmDestinationConfig getConfiguration();
}
