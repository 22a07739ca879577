/* Stand-in for the auditing component's logger settings. */
package com.webmethods.sc.auditing.api.config;

/** Settings of a logger. */
public interface IWmLoggerConfig {
	/** The name of the destination the logger writes to. */
	String getDestination();
}
