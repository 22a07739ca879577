/* Stand-in for the auditing component's exception. */
package com.webmethods.sc.auditing.api;

/** A failure of the auditing component; for a batch it tells how many records were written first. */
public class WmAuditException extends Exception {

	private final int numRecordsProcessed;

	public WmAuditException(String message, Throwable cause, int numRecordsProcessed) {
		super(message, cause);
		this.numRecordsProcessed = numRecordsProcessed;
	}

	public int getNumRecordsProcessed() {
		return numRecordsProcessed;
	}
}
