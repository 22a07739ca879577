/* Stand-in for the auditing component's entry point. */
package com.webmethods.sc.auditing.api;

import com.webmethods.sc.auditing.WmAuditTypeManager;
import com.webmethods.sc.auditing.WmAuditingAdministrator;
import com.webmethods.sc.auditing.api.logger.IWmAuditLoggerProvider;

/** Entry point of the auditing component: one administrator / logger provider and one type manager per JVM. */
public class WmAuditingComponent {

	private static final WmAuditingAdministrator ADMIN = new WmAuditingAdministrator();
	private static final WmAuditTypeManager TYPES = new WmAuditTypeManager();

	public static IWmAuditingAdministrator getAdministrator() {
		return ADMIN;
	}

	public static IWmAuditLoggerProvider getLoggerProvider() {
		return ADMIN;
	}

	public static IWmAuditTypeManager getTypeManager() {
		return TYPES;
	}
}
