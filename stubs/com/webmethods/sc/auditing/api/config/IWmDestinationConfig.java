/* Stand-in for the auditing component's destination settings. */
package com.webmethods.sc.auditing.api.config;

/** Settings of a destination. */
public interface IWmDestinationConfig {
	/** Always false here: this component writes no directory destinations. */
	boolean isDirectory();

	boolean isFile();
}
